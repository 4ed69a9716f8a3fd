/*
 * Stand-in for the colour picker of the letter-avatar library the app was built with, which no
 * registry serves.
 */
package unnamed;

/**
 * Picks a background colour for a letter avatar from the name, so one name always gets the same
 * colour.
 */
public final class AvatarColorGenerator {
    public static final AvatarColorGenerator DEFAULT = new AvatarColorGenerator(new int[]{
            0xFFE57373, 0xFF64B5F6, 0xFF81C784, 0xFFFFB74D, 0xFFBA68C8, 0xFF4DB6AC, 0xFFA1887F, 0xFF90A4AE});

    private final int[] colors;

    private AvatarColorGenerator(int[] colors) {
        this.colors = colors;
    }

    public int colorFor(String name) {
        return colors[Math.abs(name.hashCode() % colors.length)];
    }
}
