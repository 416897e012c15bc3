/*
 * Lets EventQueue ask an object for a request body by opcode and hand it the reply body.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public interface Persistable
{
    public void writeState(int opcode, DataOutputStream output) throws Exception;

    public void readState(int opcode, DataInputStream input) throws Exception;
}
