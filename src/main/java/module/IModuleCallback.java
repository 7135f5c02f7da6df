/*
 * Single no-argument callback through which a module notifies its owner.
 */
package module;

public interface IModuleCallback {

	void moduleCallback();
}
