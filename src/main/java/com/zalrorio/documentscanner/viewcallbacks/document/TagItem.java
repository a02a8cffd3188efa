/*
 * Copies a tag's id and name into a Tag subclass that also carries editable and tab-selection
 * flags for display.
 */
package com.zalrorio.documentscanner.viewcallbacks.document;

import com.zalrorio.documentscanner.model.entities.Tag;

public class TagItem extends Tag {
    public boolean editable = true;
    public boolean tabNameSelected = false;

    public TagItem(Tag tag){
        setId(tag.getId());
        setName(tag.getName());
    }
}
