/*
 * Lists the region constants; they carry no fields or methods.
 */
package maple.provider.wz;

public enum MapleRegion {
	GLOBAL,
	SEA,
	SEA2,
	BMS,
	CLASSIC
}
