/*
 * Checked exception that carries only a message; it adds no other state.
 */
package exceptions;

public class NtlmAuthenticationException extends Exception
{
	private static final long serialVersionUID = -7809083160122402709L;

	public NtlmAuthenticationException(String msg)
    {
        super(msg);
    }
}
