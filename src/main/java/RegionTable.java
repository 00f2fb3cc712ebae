/**
 * Class representing table lookup for regions.
 */
public class RegionTable {

	public RegionTable(int l, int top, int r, int b) {
		left = l;
		this.top = top;
		right = r;
		bottom = b;
	}

	/**
	 * Bounds are half-open: left and top are inclusive, right and bottom exclusive, so a point
	 * with x equal to right falls outside.
	 */
	public final boolean contains(int _x, int _y) {
		if ((left<=_x) && (_x<right) && (top<=_y) && (_y<bottom)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Scans entries in insertion order and returns the value of the first entry of the given type
	 * that matches, or 0 if none does; types 1 and 3 match without checking coordinates.
	 */
	public final int find(int type, int _x, int _y) {
		for (int n = 0; n < ecount; n++) {
			if (entries[n][3] == type) { // found type - check values
				int a, b;
				a = entries[n][1];
				b = entries[n][2];
				if ((type == 1) ||
				    (type == 3)) { // default/always -- just return value
					return entries[n][4];
				}
				// A positive limit needs the coordinate to be at least that value, a negative one
				// at most it, and zero accepts any; e.g. limit 10 with x 12 matches.
				if (((a > 0) && (_x >= a)) || ((a < 0) && (_x <= a)) || (a == 0)) {
					if (((b > 0) && (_y >= b)) || ((b < 0) && (_y <= b)) || (b == 0)) {
						return entries[n][4];
					}
				}
			}
		}
		return 0;
	}

	private void addEntry(int a, int b, int type, int value) {
		// Entries after the third are dropped without notice.
		if (ecount < 3) {
			entries[ecount][1] = a;
			entries[ecount][2] = b;
			entries[ecount][3] = type;
			entries[ecount][4] = value;
			ecount++;
		}
	}

	public final void addLimit(int a, int b, int value) {
		addEntry(a, b, 2, value);
	}

	public final void addDefault(int limit, int value) {
		addEntry(0, 0, 1, value);
	}

	private int[][] entries = new int[3][5];
	private int ecount = 0;
	protected int left, top, right, bottom;
}
