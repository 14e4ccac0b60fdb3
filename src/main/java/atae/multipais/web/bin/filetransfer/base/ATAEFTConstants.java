/*
 * An empty interface: it declares no constants and no methods.
 */
package atae.multipais.web.bin.filetransfer.base;

public interface ATAEFTConstants
{
}
