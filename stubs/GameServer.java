// a plain stand-in for the game's server, not the real one: it answers the client's frames from
// the items and records of a text file and keeps the records that the client changes in memory.
// java stubs/GameServer.java stubs/game.txt 5000
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

public final class GameServer extends Thread
{
    private static Hashtable items = new Hashtable();
    private static Vector groups[] = { null, new Vector(), new Vector() };
    private ServerSocket server;
    private Socket socket;

    public static void main(String args[]) throws IOException
    {
        BufferedReader reader = new BufferedReader(new FileReader(args[0]));
        for(String line; (line = reader.readLine()) != null;)
        {
            String row[] = line.split("\\|", -1);
            if(row[0].equals("item"))
                items.put(Integer.valueOf(row[1]), row);
            else
            if(row[0].equals("record"))
                groups[Integer.parseInt(row[1])].addElement(row);
        }
        reader.close();
        GameServer acceptor = new GameServer();
        acceptor.server = new ServerSocket(Integer.parseInt(args[1]));
        acceptor.start();
    }

    public final void run()
    {
        try
        {
            while(socket == null)
            {
                GameServer connection = new GameServer();
                connection.socket = server.accept();
                connection.start();
            }
            DataInputStream input = new DataInputStream(socket.getInputStream());
            DataOutputStream output = new DataOutputStream(socket.getOutputStream());
            while(true)
            {
                int opcode = input.readShort();
                byte body[] = new byte[input.readUnsignedShort()];
                input.readFully(body);
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                answer(opcode, new DataInputStream(new ByteArrayInputStream(body)), new DataOutputStream(reply));
                output.writeShort(opcode);
                output.writeShort(reply.size());
                reply.writeTo(output);
                output.flush();
            }
        }
        catch(IOException e)
        {
            // the client went away
        }
    }

    private static synchronized void answer(int opcode, DataInputStream input, DataOutputStream output) throws IOException
    {
        if(opcode == 45)
        {
            int itemId = input.readInt();
            String row[] = (String[])items.get(Integer.valueOf(itemId));
            if(row == null)
                row = new String[] { "item", "" + itemId, "0", "0", "???", "0", "" };
            char params[] = params(row[6]);
            output.writeShort(Integer.parseInt(row[2]));
            output.writeInt(itemId);
            output.writeShort(Integer.parseInt(row[3]));
            output.writeUTF(row[4]);
            output.writeByte(Integer.parseInt(row[5]));
            output.writeShort(params.length * 2);
            for(int i = 0; i < params.length; i++)
                output.writeChar(params[i]);
        } else
        if(opcode == 48)
        {
            Vector records = groups[input.readByte()];
            output.writeByte(records.size());
            for(int i = 0; i < records.size(); i++)
            {
                String row[] = (String[])records.elementAt(i);
                output.writeInt(Integer.parseInt(row[2]));
                output.writeUTF(row[3]);
                output.writeInt(Integer.parseInt(row[4]));
                output.writeByte(Integer.parseInt(row[5]));
                output.writeInt(Integer.parseInt(row[6]));
                output.writeByte(Integer.parseInt(row[7]));
            }
        } else
        if(opcode == 49)
        {
            int slotIndex = input.readInt();
            int itemId = input.readInt();
            int recordId = 1;
            for(int i = 0; i < groups[2].size(); i++)
                recordId = Math.max(recordId, Integer.parseInt(((String[])groups[2].elementAt(i))[2]) + 1);
            String row[] = (String[])items.get(Integer.valueOf(itemId));
            groups[2].addElement(new String[] { "record", "2", "" + recordId, row == null ? "???" : row[4], "" + itemId,
                    "" + input.readByte(), "" + input.readInt(), "" + input.readByte() });
        } else
        if(opcode == 51)
        {
            String recordId = "" + input.readInt();
            Vector records = groups[input.readByte() == 3 ? 2 : 1];
            for(int i = records.size() - 1; i >= 0; i--)
                if(((String[])records.elementAt(i))[2].equals(recordId))
                    records.removeElementAt(i);
        }
    }

    private static char[] params(String text)
    {
        String parts[] = text.split(",");
        char values[] = new char[parts.length];
        try
        {
            for(int i = 0; i < parts.length; i++)
                values[i] = (char)Integer.parseInt(parts[i]);
            return values;
        }
        catch(NumberFormatException e)
        {
            return text.toCharArray();
        }
    }
}
