/*
 * Contract for accepting or rejecting a user and password pair; it returns true when access is
 * allowed.
 */
package atae.multipais.web.bin.filetransfer.servidor;

public interface ATAEFTAuthorizationChecker
{
    public boolean checkAuthorization(String user, String password);
}
