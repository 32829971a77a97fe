/*
 * An empty marker interface with no methods; RemoteStub declares a static field of this type.
 */
package maps.model.delegate;

public interface DelegateMarker {}
