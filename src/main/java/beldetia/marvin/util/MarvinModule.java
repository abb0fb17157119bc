package beldetia.marvin.util;

/**
 * Base of the modules that a caller drives through modfunc. A module is reached by its class name
 * and created by reflection, so the packages that use one need not import it.
 */
public abstract class MarvinModule
{

public abstract Object modfunc(Object arg);

/**
 * Creates the module of the given class name, for example "beldetia.marvin.modules.Parity".
 *
 * @return the new module, or null after reporting why it could not be created
 */
public static MarvinModule load(String name)
{
    try
    {
        // This works only for a class with a no-argument constructor. Any failure, a class that is
        // not found included, ends in the catch below.
        return (MarvinModule)Class.forName(name).getDeclaredConstructor().newInstance();
    }
    catch (Exception ex)
    {
        // Callers get null here and must check for it before they call modfunc.
        System.err.println("could not load module " + name + ": " + ex);
        return null;
    }
}

}
