/*
 * Sends game requests over one stream connection to the Server URL and hands each reply back to
 * the object that asked. Callers add a target and an opcode with enqueue, at the tail, or
 * schedule, at the head, and one thread running run takes them in order. For each request the
 * target writes its body, the frame goes out as opcode, body length and bytes, and the loop blocks
 * until the reply frame arrives. The reply body then goes back to the same target. Requests and
 * replies are paired by order alone, and the queue's monitor guards requests and wakes the worker.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class EventQueue implements Runnable
{
    /**
     * Each element is an Object[] of {Persistable, Integer opcode}; read or change it only while
     * holding this queue's monitor, as take and the two adders do.
     */
    public Vector requests = new Vector();
    private String url;

    public EventQueue(String url)
    {
        this.url = url;
    }

    public final synchronized void enqueue(Persistable target, int opcode)
    {
        requests.addElement(new Object[] { target, new Integer(opcode) });
        notify();
    }

    public final synchronized void schedule(Persistable target, int opcode)
    {
        // Index 0 makes this the next request taken, ahead of everything enqueued earlier.
        requests.insertElementAt(new Object[] { target, new Integer(opcode) }, 0);
        notify();
    }

    private synchronized Object[] take() throws InterruptedException
    {
        while(requests.isEmpty())
            wait();
        Object request[] = (Object[])requests.elementAt(0);
        requests.removeElementAt(0);
        return request;
    }

    public final void run()
    {
        try
        {
            StreamConnection connection = (StreamConnection)Connector.open(url);
            DataInputStream input = connection.openDataInputStream();
            DataOutputStream output = connection.openDataOutputStream();
            while(true)
            {
                Object request[] = take();
                Persistable target = (Persistable)request[0];
                int opcode = ((Integer)request[1]).intValue();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                target.writeState(opcode, new DataOutputStream(body));
                output.writeShort(opcode);
                output.writeShort(body.size());
                output.write(body.toByteArray());
                output.flush();
                // The reply's opcode is read and dropped; the reply is matched to the request just
                // sent only by their order on the stream.
                input.readShort();
                byte reply[] = new byte[input.readUnsignedShort()];
                input.readFully(reply);
                target.readState(opcode, new DataInputStream(new ByteArrayInputStream(reply)));
            }
        }
        catch(Exception e)
        {
            // Any failure, including the connection not opening, ends the worker for good and only
            // shows the error text; later requests stay in the Vector.
            GameCore.showMessage(-1, (byte)1, e.toString(), -1);
        }
    }
}
