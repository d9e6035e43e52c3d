/**
 * Draws a frame-dependent diagonal light stripe over the scene and sorts integer rows by one
 * column. drawEffect reads the anchor baseX/baseY, the selector mode2 and the single-entry
 * frameTick, plus the inherited cameraX, cameraY, offsetY and graphics, to place a band of
 * parallel lines on screen. Which table of stripe shapes it uses depends on its argument and
 * mode2. quickSortRows is independent of that state and reorders row references in place.
 */
public final class GameScreen extends GameCanvas
{
  /**
   * Chooses the stripe table: 1 enables the sets used for param 0 and 1, 2 enables a third set,
   * and any other value draws nothing.
   */
  private byte mode2 = 0;
  /**
   * drawEffect draws only when this holds exactly one entry; that entry is the frame number the
   * switches match on.
   */
  private byte[] frameTick;
  /**
   * World anchor of the effect; drawEffect subtracts the camera from it to get screen coordinates.
   */
  private short baseX;
  private short baseY;
  
  // Draws the diagonal light stripes that belong to the current frame
  private void drawEffect(int param)
  {
	  // param 0 and param 1 draw the same band shapes for frames 21 to 24 and differ only in their
	  // start offsets; the mode2 == 2 table is reached only when param is neither 0 nor 1.
	  if (param == 0)
	    {
		  if (this.mode2 == 1) {
		      // An array of any other length, including an empty one, returns without drawing.
		      if (this.frameTick.length != 1) {
		        return;
		      }
		      int i = this.baseX - this.cameraX;
		      // offsetY shifts only the vertical screen position, not the horizontal.
		      int j = this.baseY - this.cameraY + this.offsetY;
		      int k;
		      // There is no default case, so frame values not listed draw nothing.
		      switch (this.frameTick[0])
		      {
		      // Widest band, 15 rows from start y0 = anchor - 56: an edge line at y0, 65535 at
		      // y0+1..y0+3, 16777215 (0xFFFFFF, white) at y0+4..y0+10, 65535 at y0+11..y0+13 and
		      // an edge at y0+14.
		      case 21: 
		        i += 88;
		        j -= 56;

		        this.graphics.setColor(41727);
		        // Every line runs 500 right and 250 down, a slope of 1/2, so the rows stack as
		        // parallel diagonals one pixel apart.
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        this.graphics.setColor(65535);
		        for (k = 1; k <= 3; k++) {
		          this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		        }
		        // Each loop draws at j+1..j+k, so j must advance by the loop count afterwards or
		        // the next colour would overdraw the rows just drawn.
		        j += 3;

		        this.graphics.setColor(16777215);
		        for (k = 1; k <= 7; k++) {
		          this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		        }
		        j += 7;

		        this.graphics.setColor(65535);
		        for (k = 1; k <= 3; k++) {
		          this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		        }
		        // Advancing by 4 rather than 3 puts the closing edge line one row below the last
		        // 65535 row.
		        j += 4;

		        this.graphics.setColor(41727);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        break;
		      // Next frame: 11 rows from y0 = anchor - 54, with 2 rows of 65535, 5 rows of white
		      // and 2 more rows of 65535 between the two edge lines.
		      case 22: 
		        i += 88;
		        j -= 54;

		        this.graphics.setColor(41727);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        this.graphics.setColor(65535);
		        for (k = 1; k <= 2; k++) {
		          this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		        }
		        j += 2;

		        this.graphics.setColor(16777215);
		        for (k = 1; k <= 5; k++) {
		          this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		        }
		        j += 5;

		        this.graphics.setColor(65535);
		        for (k = 1; k <= 2; k++) {
		          this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		        }
		        // Advancing by 3 puts the edge at y0+10, just below the last 65535 row at y0+9.
		        j += 3;

		        this.graphics.setColor(41727);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        break;
		      // 9 rows from y0 = anchor - 53: an edge at y0, 65535 at y0+1, white at y0+2..y0+6,
		      // 65535 at y0+7 and an edge at y0+8.
		      case 23: 
		        i += 88;
		        j -= 53;
		        this.graphics.setColor(41727);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        j++;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);

		        this.graphics.setColor(16777215);
		        for (k = 1; k <= 5; k++) {
		          this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		        }
		        j += 6;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        j++;

		        this.graphics.setColor(41727);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        break;
		      // Narrowest band, 4 rows with no edge colour: 65535 at y0, white at y0+1..y0+2 and
		      // 65535 at y0+3, from y0 = anchor - 51.
		      case 24: 
		        i += 88;
		        j -= 51;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);

		        this.graphics.setColor(16777215);
		        for (k = 1; k <= 2; k++) {
		          this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		        }
		        j += 3;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		      }
		    }
		  } else if (param == 1) {
		      if (this.mode2 == 1) {
		        if (this.frameTick.length != 1) {
		          return;
		        }
		        int i = this.baseX - this.cameraX;
		        int j = this.baseY - this.cameraY + this.offsetY;
		        int k;
		        // The band rows match the param 0 switch; only the start shifts to x + 26 and y -
		        // 22, -21, -19 or -17 for frames 21 to 24.
		        switch (this.frameTick[0])
		        {
		        case 21: 
		          i += 26;
		          j -= 22;
		          this.graphics.setColor(41727);
		          this.graphics.drawLine(i, j, i + 500, j + 250);

		          this.graphics.setColor(65535);
		          for (k = 1; k <= 3; k++) {
		            this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		          }
		          j += 3;

		          this.graphics.setColor(16777215);
		          for (k = 1; k <= 7; k++) {
		            this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		          }
		          j += 7;

		          this.graphics.setColor(65535);
		          for (k = 1; k <= 3; k++) {
		            this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		          }
		          j += 4;

		          this.graphics.setColor(41727);
		          this.graphics.drawLine(i, j, i + 500, j + 250);
		          break;
		        case 22: 
		          i += 26;
		          j -= 21;

		          this.graphics.setColor(41727);
		          this.graphics.drawLine(i, j, i + 500, j + 250);
		          this.graphics.setColor(65535);
		          for (k = 1; k <= 2; k++) {
		            this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		          }
		          j += 2;

		          this.graphics.setColor(16777215);
		          for (k = 1; k <= 5; k++) {
		            this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		          }
		          j += 5;

		          this.graphics.setColor(65535);
		          for (k = 1; k <= 2; k++) {
		            this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		          }
		          j += 3;

		          this.graphics.setColor(41727);
		          this.graphics.drawLine(i, j, i + 500, j + 250);
		          break;
		        case 23: 
		          i += 26;
		          j -= 19;
		          this.graphics.setColor(41727);
		          this.graphics.drawLine(i, j, i + 500, j + 250);
		          j++;

		          this.graphics.setColor(65535);
		          this.graphics.drawLine(i, j, i + 500, j + 250);

		          this.graphics.setColor(16777215);
		          for (k = 1; k <= 5; k++) {
		            this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		          }
		          j += 6;

		          this.graphics.setColor(65535);
		          this.graphics.drawLine(i, j, i + 500, j + 250);
		          j++;

		          this.graphics.setColor(41727);
		          this.graphics.drawLine(i, j, i + 500, j + 250);
		          break;
		        case 24: 
		          i += 26;
		          j -= 17;

		          this.graphics.setColor(65535);
		          this.graphics.drawLine(i, j, i + 500, j + 250);

		          this.graphics.setColor(16777215);
		          for (k = 1; k <= 2; k++) {
		            this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		          }
		          j += 3;

		          this.graphics.setColor(65535);
		          this.graphics.drawLine(i, j, i + 500, j + 250);
		        }
		      }
		    } else if (this.mode2 == 2) {
		      if (this.frameTick.length != 1) {
		        return;
		      }
		      int i = this.baseX - this.cameraX;
		      int j = this.baseY - this.cameraY + this.offsetY;
		      int k;
		      switch (this.frameTick[0])
		      {
		      // 9-row band at anchor + (64, -31), the same row layout as frame 23 in the tables
		      // above.
		      case 16: 
		        i += 64;
		        j -= 31;
		        this.graphics.setColor(41727);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        j++;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);

		        this.graphics.setColor(16777215);
		        for (k = 1; k <= 5; k++) {
		          this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		        }
		        j += 6;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        j++;

		        this.graphics.setColor(41727);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        break;
		      // 4-row band with no edge colour, the same layout as frame 24 above, at anchor +
		      // (62, -30).
		      case 17: 
		        i += 62;
		        j -= 30;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);

		        this.graphics.setColor(16777215);
		        for (k = 1; k <= 2; k++) {
		          this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		        }
		        j += 3;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        break;
		      // Same 9-row band, placed further right at anchor + (90, -43).
		      case 11: 
		        i += 90;
		        j -= 43;
		        this.graphics.setColor(41727);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        j++;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);

		        this.graphics.setColor(16777215);
		        for (k = 1; k <= 5; k++) {
		          this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		        }
		        j += 6;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        j++;

		        this.graphics.setColor(41727);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        break;
		      case 12: 
		        i += 88;
		        j -= 42;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);

		        this.graphics.setColor(16777215);
		        for (k = 1; k <= 2; k++) {
		          this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		        }
		        j += 3;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        break;
		      // The frame numbers 21 and 22 reuse the numbers from the other tables but take their
		      // own offsets here.
		      case 21: 
		        i += 76;
		        j -= 40;
		        this.graphics.setColor(41727);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        j++;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);

		        this.graphics.setColor(16777215);
		        for (k = 1; k <= 5; k++) {
		          this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		        }
		        j += 6;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        j++;

		        this.graphics.setColor(41727);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        break;
		      case 22: 
		        i += 74;
		        j -= 38;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);

		        this.graphics.setColor(16777215);
		        for (k = 1; k <= 2; k++) {
		          this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		        }
		        j += 3;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        break;
		      // Last pair: 9 rows at anchor + (66, -36), then 4 rows at anchor + (65, -35) for
		      // frame 27.
		      case 26: 
		        i += 66;
		        j -= 36;
		        this.graphics.setColor(41727);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        j++;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);

		        this.graphics.setColor(16777215);
		        for (k = 1; k <= 5; k++) {
		          this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		        }
		        j += 6;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        j++;

		        this.graphics.setColor(41727);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        break;
		      case 27: 
		        i += 65;
		        j -= 35;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);

		        this.graphics.setColor(16777215);
		        for (k = 1; k <= 2; k++) {
		          this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		        }
		        j += 3;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		      }
		    }
	}
  
  // Sorts rows lo..hi in place, ascending by their fifth column
  private final void quickSortRows(int[][] data, int lo, int hi)
  {
    // Requires 0 <= lo <= hi < data.length and every row in range to have at least five entries;
    // the recursive calls keep lo <= hi because they are guarded by lo < pivot and hi > pivot.
    int i = lo; int j = hi;
    // The first row is the pivot and its slot becomes a hole; only row references move, so the int
    // arrays themselves are never changed.
    int[] model = data[i];
    while (i < j) {
      // Rows with keys equal to the pivot are skipped by both scans, so they can end up on either
      // side, and the order among equal keys is not kept.
      while (data[j][4] >= model[4] && i < j) {
        j--;
      }if (i != j) {
        // The smaller row fills the left hole, which leaves a hole at j for the next larger row
        // found from the left.
        data[i] = data[j];
        i++;
      }
      while (data[i][4] <= model[4] && i < j) {
        i++;
      }if (i != j) {
        data[j] = data[i];
        j--;
      }
    }

    // i and j have met at the last hole, which is the pivot's final place: everything before it
    // has key <= pivot and everything after it has key >= pivot.
    data[i] = model;
    int pivot = i;

    // Example with keys [5,2,8,1]: the row with 1 moves to index 0, the row with 8 moves to index
    // 3, and the pivot lands at 2, giving [1,2,5,8]; then the calls on (0,1) and (3,3) follow, and
    // the single-row call returns at once.
    if (lo < pivot) quickSortRows(data, lo, pivot - 1);
    if (hi > pivot) quickSortRows(data, pivot + 1, hi);
  }
}
