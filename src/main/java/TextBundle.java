/**
 * Holds an array of labels, a count and a current index.
 */
public final class TextBundle {
    public int count = 0;
    public String[] labels = null;
    public int index = 0;

    protected TextBundle() {
    }
}
