package unnamed;

public class BoardUtil {

	/**
	 * Check if the specified index in the field is surrounded
	 * 
	 * @return true if surrounded
	 */
	public static boolean isSurrounded(byte[] field, int x, int y) {
		try {
			// The grid is 82 cells per row. Returns false if any of the 8 neighbours is 0. An
			// index outside the array throws and counts as surrounded.
			final int pos = (x + y * GameCanvas.gridWidth);
			if (field[pos - 1] == 0 || field[pos + 1] == 0
					|| field[pos - GameCanvas.gridWidth] == 0
					|| field[pos + GameCanvas.gridWidth] == 0
					|| field[pos - 1 - GameCanvas.gridWidth] == 0
					|| field[pos + 1 + GameCanvas.gridWidth] == 0
					|| field[pos + 1 - GameCanvas.gridWidth] == 0
					|| field[pos - 1 + GameCanvas.gridWidth] == 0)
				return false;
			else {
				return true;
			}
		} catch (Exception e) {
			return true;
		}
	}
}
