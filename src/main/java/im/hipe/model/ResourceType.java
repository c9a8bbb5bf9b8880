package im.hipe.model;

/**
 * Kind of asset. The lower-cased name is the "type" of the favorites request.
 */
public enum ResourceType {
    BACKGROUNDS,
    OVERLAYS
}
