/*
 * Base for visual elements that carry a caption and a description and are ordered by caption text;
 * both setters turn null into an empty string.
 */
package com.solrirel.codesigning;

abstract class CaptionedItem extends VisualElement {
    public static final String CAPTION_KEY = "caption";
    public static final String DESCRIPTION_KEY = "description";
    public static final String VALID_KEY = "valid";
    /**
     * Starts empty and setCaption never stores null, so the assertion in getCaption holds.
     */
    private String caption = "";
    /**
     * Has no initializer, so getDescription returns null until setDescription has been called
     * once.
     */
    private String description;

    CaptionedItem(com.solrirel.api.model.ModelElementType elementType) {
        super(elementType);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description != null ? description : "";
    }

    public String getCaption() {
        assert (caption != null) : "_caption!=null";
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption != null ? caption : "";
    }

    /**
     * Compares captions with String.compareTo; any other object is compared by its toString, so a
     * null argument throws there. For example, "Alpha" against "Beta" gives a negative result.
     */
    public int compareTo(Object obj) {
        String caption = "";
        if (obj instanceof CaptionedItem) {
            caption = ((CaptionedItem) obj).getCaption();
        } else {
            caption = obj.toString();
        }
        return this.getCaption().compareTo(caption);
    }

    @Override
    public String toString() {
        return this.caption;
    }
}
