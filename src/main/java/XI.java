/**
 * A node that ByteStream buffers are kept as, in the pool.
 */
public class XI extends UI {

}
