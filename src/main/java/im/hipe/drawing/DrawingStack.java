package im.hipe.drawing;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The strokes of one drawing, oldest first. The last stroke is drawn on top and is the one undo
 * removes.
 */
public class DrawingStack implements Iterable<DrawingObject> {

    private final List<DrawingObject> mObjects = new ArrayList<DrawingObject>();

    public boolean isEmpty() {
        return mObjects.isEmpty();
    }

    public void add(@NotNull DrawingObject drawingObject) {
        mObjects.add(drawingObject);
    }

    /**
     * Removes the last stroke; does nothing on an empty stack.
     */
    public void undo() {
        if (!mObjects.isEmpty()) {
            mObjects.remove(mObjects.size() - 1);
        }
    }

    @Override
    public Iterator<DrawingObject> iterator() {
        return mObjects.iterator();
    }
}
