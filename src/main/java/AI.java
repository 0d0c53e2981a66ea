/*
 * Wraps a Commons Math ISAAC generator, so two instances built from equal keys give the same int
 * sequence from I().
 */
import org.apache.commons.math3.random.ISAACRandom;

/**
 * The cipher of ByteStream.putEncryptedByte: an ISAAC generator seeded with the caller's key.
 */
public final class AI {

	/**
	 * The generator giving the key values
	 */
	private final ISAACRandom random;

	public AI(int[] key) {
		random = new ISAACRandom(key);
	}

	/**
	 * Returns the next key value.
	 */
	public final int I() {
		return random.nextInt();
	}

}
