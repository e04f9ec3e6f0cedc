/*
 * Runs the client against a memcached server named on the command line and prints each result: set
 * and add store one key each, get and keyExists read them, and both keys are deleted before a last
 * check.
 */
import com.sun.memcached.client.MemCachedClient;

/** Stores, reads and deletes a few keys with 001's client. Arguments: host port */
public class Example {
    public static void main(String[] args) {
        MemCachedClient client = new MemCachedClient();
        client.getSocket(args[0], Integer.parseInt(args[1]));
        System.out.println("set example:greeting -> " + client.set("example:greeting", "hello".getBytes()));
        // get returns the value's length, so this prints 5 for "hello".
        System.out.println("get example:greeting -> " + client.get("example:greeting") + " (size of the value)");
        System.out.println("add example:other -> " + client.add("example:other", "world".getBytes()));
        System.out.println("keyExists example:other -> " + client.keyExists("example:other"));
        System.out.println("delete example:greeting -> " + client.delete("example:greeting"));
        System.out.println("delete example:other -> " + client.delete("example:other"));
        System.out.println("keyExists example:greeting -> " + client.keyExists("example:greeting"));
    }
}
