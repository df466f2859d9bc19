package com.elravo.cloudraiders;

// One entry of an update pack: its name in the pack, where its data is, its version and the file it is saved as
class UpgradeEntry
{
	public String name;
	/**
	 * offset and size locate this entry's data inside the pack.
	 */
	public int offset;
	public int size;
	public int version;
	public String alias;
}
