/*
 * Pairs a ResourceObject with an int type, TYPE_ADD or TYPE_DEFAULT; both fields are public and
 * mutable.
 */
package im.hipe.adapter;

import im.hipe.model.ResourceObject;

public class ResourceItem {
    public static final int TYPE_ADD = 0;
    public static final int TYPE_DEFAULT = 1;

    public int type;
    public ResourceObject resource;

    public ResourceItem(int type, ResourceObject res) {
        this.type = type;
        this.resource = res;
    }
}
