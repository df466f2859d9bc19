/* Stands in for FMOD, the engine's sound library (libfmod.so): SDLActivity.onStart loads it before the engine, and no Java code
 * calls into it, so it is empty. */
