package unnamed;

import com.alriro.model.ContentSection;

/**
 * Posted when a section's fetch ends or its item count changes.
 */
public final class SectionEvent {
    public final ContentSection section;
    public final boolean moreContent;
    public final boolean replace;
    public final int count;

    /**
     * All four values are stored as given; count is not checked against the section's contents.
     */
    public SectionEvent(ContentSection section, boolean moreContent, boolean replace, int count) {
        this.section = section;
        this.moreContent = moreContent;
        this.replace = replace;
        this.count = count;
    }
}
