/*
 * Checked exception that carries only a message; it adds no other state.
 */
package exceptions;

public class PermissionNotGrantedException extends Exception
{
	private static final long serialVersionUID = -5356560323771480179L;

	public PermissionNotGrantedException(String msg)
    {
        super(msg);
    }
}
