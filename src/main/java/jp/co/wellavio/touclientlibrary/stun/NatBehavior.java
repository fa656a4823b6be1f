package jp.co.wellavio.touclientlibrary.stun;

/**
 * <p>NatBehavior</p>
 * NAT Behavior
 */
enum NatBehavior
{
	/**
	 * This is the default in StunClientResults and remains when no mapping verdict is reached.
	 */
	UnknownBehavior,					//!< Unknown.
	DirectMapping,					//!< Direct Mapping.
	EndpointIndependentMapping,		//!< Endpoint Independent Mapping
    AddressDependentMapping,		//!< Address Dependent Mapping
    AddressAndPortDependentMapping	//!< Address and Port Dependent Mapping
}
