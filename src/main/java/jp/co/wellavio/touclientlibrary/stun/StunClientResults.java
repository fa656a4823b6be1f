/*
 * Shared record that every test instance reads and writes. The binding test fills the mapped
 * address and alternate destinations, and the behavior and filtering tests add their verdicts. The
 * flags here decide which later tests are ready.
 */
package jp.co.wellavio.touclientlibrary.stun;

public class StunClientResults {
	public boolean _bindingTestSuccess = false;
	public boolean _isDirect = false;
	public StunSocketAddress _addrLocal = null;
	public StunSocketAddress _addrMapped = null;
	public boolean _hasOtherAddress = false;
	public StunSocketAddress _addrPA = null;
	public StunSocketAddress _addrAP = null;
	public StunSocketAddress _addrAA = null;
	public boolean _behaviorTestSuccess = false;
	public NatBehavior _behavior = NatBehavior.UnknownBehavior;
	/**
	 * The mapping seen from _addrAP. Its presence is what makes the second behavior stage ready.
	 */
	public StunSocketAddress _addrMappingAP = null;
	public StunSocketAddress _addrMappingAA = null;
	public boolean _filteringTestSuccess = false;
	public NatFiltering _filtering = NatFiltering.UnknownFiltering;
	public boolean _gotTest2Response = false;
	public boolean _gotTest3Response = false;
	public int _errorBitmask = 0;

	public StunClientResults()
	{
		Init();
	}
	
	public void Init()
	{
	}
}
