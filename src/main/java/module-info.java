/**
 * Declares the client module's platform dependencies, exports both provider packages and registers
 * two java.security.Provider implementations for service lookup.
 */
module ekm.java.client{
	requires java.sql;
	requires java.sql.rowset;
	requires java.prefs;
	requires java.management;
	
	
	
	exports com.quanetix.provider;
	exports com.evderex.provider;
	
	provides java.security.Provider with com.quanetix.provider.UBCryptoProvider, com.evderex.provider.DYCryptoProvider;
	
	
	
}
