package jp.co.wellavio.touclientlibrary.stun;

/**
 * <p>NatFiltering</p>
 * NAT Filtering Type
 */
enum NatFiltering
{
	/**
	 * This is the default in StunClientResults and remains when no filtering verdict is reached.
	 */
	UnknownFiltering,                       //!< Unknown
	DirectConnectionFiltering,       		//!< No NAT(DirectConnection)
	EndpointIndependentFiltering,    		//!< Endpoint Independent Filtering
	AddressDependentFiltering,              //!< Address Dependent Filtering
	AddressAndPortDependentFiltering,       //!< Address and Port Dependent Filtering
}
