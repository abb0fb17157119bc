package beldetia.struc;

/**
 * Flag values shared by the structure classes and the stereo modules.
 */
public interface StereoConstants
{

/**
 * Wedge bits of a bond as seen from its first atom: up, down, and both bits (the mask) for either.
 */
int STEREO1_UP = 16;

/**
 * DOWN is UP XOR the mask, and getStereo1 relies on that.
 */
int STEREO1_DOWN = 32;

int STEREO1_MASK = STEREO1_UP | STEREO1_DOWN;

}
