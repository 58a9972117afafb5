package com.rallerex.dumptruck.app.ui.dradndroplist;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.rallerex.dumptruck.app.R;

import java.util.ArrayList;

/**
 * Extended ListView with support for a user reorderable list
 */
public class DragAndDropListView extends ListView {

    /**
     * Must be set through setDraggedView before any touch reaches this list, because ACTION_DOWN
     * repositions it. Its parent must be a RelativeLayout, because updateDragView assigns
     * RelativeLayout params.
     */
    private ImageView draggedView;
    private DraggableItem draggedItem;
    private float lastY;
    private boolean dragging;
    private ListItemsReorderedListener listItemsReorderedListener;
    private boolean isReorderActive;
    /**
     * Always the caller's adapter, never the wrapper, so toggleEditMode can wrap or unwrap it
     * again.
     */
    private ListAdapter oldAdapter;
    /**
     * The observer registered on oldAdapter while reordering is on; removed when the adapter is
     * set again.
     */
    private DataSetObserver dataSetObserver;
    /**
     * Set when the wrapped adapter's data changed during a drag, so it is reloaded at the drop.
     */
    private boolean changedWhileDragging;

    public DragAndDropListView(Context context) {
        super(context);
    }

    public DragAndDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragAndDropListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        if (dataSetObserver != null) {
            oldAdapter.unregisterDataSetObserver(dataSetObserver);
            dataSetObserver = null;
        }
        oldAdapter = adapter;
        // When reordering is on, the adapter must be non-null, since an observer is registered on
        // it.
        if (isReorderActive) {
            final DragAndDropAdapter dndAdapter = new DragAndDropAdapter(this, R.id.dragIcon, adapter);
            // Reloads from the wrapped adapter when its data changes, but not during a drag, so
            // the order being built is not overwritten mid-gesture; the drop then reloads.
            adapter.registerDataSetObserver(dataSetObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    updateList();
                }

                @Override
                public void onInvalidated() {
                    updateList();
                }

                private void updateList() {
                    if (!dragging) {
                        dndAdapter.loadDataFromOriginalListAdapter();
                    } else {
                        changedWhileDragging = true;
                    }
                }
            });
            super.setAdapter(dndAdapter);
        } else {
            super.setAdapter(oldAdapter);
        }
    }

    public void setDraggedView(ImageView draggedView) {
        this.draggedView = draggedView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Records y for dragStarted and moves the drag image to the touch point.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            lastY = e.getY();
            updateDragView(lastY);
        }

        // While dragging, every event is consumed, so the ListView itself does not scroll.
        if (dragging) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    updateDragView(e.getY());
                    if (dragging) {
                        ((DragAndDropAdapter) getAdapter()).checkCoordinateOutsidePlaceHolderAndUpdateList(draggedItem,
                            e.getY());
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The order matters here. Clearing the item's flag and then notifying makes
                    // getView return the real row in place of the placeholder. Only after that is
                    // the final order reported.
                    dragging = false;
                    draggedView.setVisibility(View.GONE);
                    draggedItem.setDragging(false);
                    ((DragAndDropAdapter) getAdapter()).notifyDataSetChanged();
                    if (listItemsReorderedListener != null) {
                        listItemsReorderedListener.listItemsReordered(((DragAndDropAdapter) getAdapter())
                            .getReorderedList());
                    }
                    if (changedWhileDragging) {
                        changedWhileDragging = false;
                        ((DragAndDropAdapter) getAdapter()).loadDataFromOriginalListAdapter();
                    }
                    break;
                default:
                    break;
            }
            return true;
        } else {
            return super.onTouchEvent(e);
        }
    }

    private void dragStarted(View v) {
        // The tag is the display position that createView stored on the grip.
        int itemIndex = (Integer) v.getTag();
        dragging = true;
        // Must be assigned before getDrawingCacheForIndex, which reads this item's view size for
        // the bitmap height.
        draggedItem = ((DragAndDropAdapter) getAdapter()).getItem(itemIndex);
        draggedView.setImageBitmap(getDrawingCacheForIndex(itemIndex));
        draggedView.setVisibility(View.VISIBLE);
        updateDragView(lastY);
        // With the flag set, the next getView returns the placeholder at this slot. The row is
        // then shown only as the floating image.
        draggedItem.setDragging(true);
        ((DragAndDropAdapter) getAdapter()).notifyDataSetChanged();
    }

    /**
     * Renders a fresh, detached row with the active grip and the highlight background. It is
     * measured at the list's width and the item's last recorded height, or at its own height when
     * that is no fixed size. The result is turned into a bitmap for the floating image.
     */
    private Bitmap getDrawingCacheForIndex(int itemIndex) {
        View currentChild = getAdapter().getView(itemIndex, null, null);
        ImageView dragIconActiveImageView = (ImageView) currentChild.findViewById(R.id.dragIconActive);
        ImageView dragIconInactiveImageView = (ImageView) currentChild.findViewById(R.id.dragIconInactive);
        dragIconActiveImageView.setVisibility(View.VISIBLE);
        dragIconInactiveImageView.setVisibility(View.GONE);
        currentChild.setBackgroundResource(R.color.color_ff_light_yellow);
        currentChild.setDrawingCacheEnabled(true);
        // As the list measures a row without a fixed height; the gap then takes that height too.
        int viewSize = draggedItem.getViewSize();
        currentChild.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
            viewSize > 0 ? MeasureSpec.makeMeasureSpec(viewSize, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        draggedItem.setViewSize(currentChild.getMeasuredHeight());
        currentChild.layout(0, 0, currentChild.getMeasuredWidth(), currentChild.getMeasuredHeight());
        currentChild.buildDrawingCache();
        return Bitmap.createBitmap(currentChild.getDrawingCache());
    }

    /**
     * Updates the vertical position of the user dragged/reordered item
     *
     * @param y
     *          - the vertical position of the ListView element being reordered.
     */
    public void updateDragView(float y) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Sets the top margin so the image is centred on y. For example, y = 300 and a height of
        // 80 give a margin of 260. Before the image is first laid out its height is 0, so its top
        // edge sits at y.
        lp.setMargins(0, (int) y - draggedView.getHeight() / 2, 0, 0);
        draggedView.setLayoutParams(lp);
    }

    public void setListItemsReorderedListener(ListItemsReorderedListener l) {
        this.listItemsReorderedListener = l;
    }

    public interface ListItemsReorderedListener {
        public void listItemsReordered(ArrayList reorderedList);
    }

    /**
     * toggles reordering mode for this list view.
     *
     * @param active
     *          - true if reordering is on otherwise False
     */
    public void toggleEditMode(boolean active) {
        this.isReorderActive = active;
        // Wraps or unwraps the stored adapter. Turning this on before any adapter is set fails,
        // because a null adapter is then wrapped.
        setAdapter(oldAdapter);
    }

    /**
     * An item on the user reorderable list that can either be in the process of being dragged or not.
     */
    private static class DraggableItem {
        /**
         * indexOf in swapDraggedView finds items by reference, since equals is not overridden.
         */
        private boolean dragging; // true if dragging is in progress
        private int viewSize; // contains the current size of the position where this list was displaying
        /**
         * Position in the wrapped adapter when the data was loaded. Swaps never change it, so it
         * always points at the original row.
         */
        private int itemIndex; // current index in the underlying list adapter
        private Object item; // current item

        public DraggableItem(Object item, int itemIndex) {
            this.itemIndex = itemIndex;
            this.item = item;
        }

        /**
         * True if the item is being dragged
         */
        public boolean isDragging() {
            return dragging;
        }

        /**
         * True if the item is being dragged
         */
        public void setDragging(boolean dragging) {
            this.dragging = dragging;
        }

        /**
         * Returns the size of the item that is being dragged
         */
        public int getViewSize() {
            return viewSize;
        }

        public void setViewSize(int viewSize) {
            this.viewSize = viewSize;
        }

        /**
         * Returns the position of the item that is being dragged
         */
        public int getItemIndex() {
            return itemIndex;
        }

        /**
         * Returns the actual item
         */
        public Object getItem() {
            return item;
        }

    }

    /**
     * This is the adapter used for the reorderable list; it copies the items of the underlying adapter so the
     * reordered list stays consistent.
     */
    private static class DragAndDropAdapter extends BaseAdapter {
        private int dragGripResourceId;
        private ArrayList<DraggableItem> draggableItems; // list of draggable items
        private DragAndDropListView listView; // list we're adapter for
        private ListAdapter adapter; // underlying adapter
        private View placeholder;
        /**
         * The last layout height seen. A row whose view has no layout params reuses the previous
         * row's value.
         */
        private int viewHeight = 0;

        public DragAndDropAdapter(DragAndDropListView listView, int dragGripResourceId, ListAdapter adapter) {
            this.listView = listView;
            this.adapter = adapter;
            loadDataFromOriginalListAdapter();
            // A single placeholder view is shared, which assumes at most one item is dragged at a
            // time.
            placeholder = View.inflate(listView.getContext(), R.layout.drag_n_drop_placeholder, null);
            this.dragGripResourceId = dragGripResourceId;
        }

        /**
         * Read list data from the underlying ListAdapter
         */
        public void loadDataFromOriginalListAdapter() {
            // Rebuilding resets the order to the wrapped adapter's order, indexes 0 to count - 1,
            // so any reordering is discarded.
            int count = adapter.getCount();
            ArrayList<Object> items = new ArrayList<Object>();
            for (int i = 0; i < count; i++) {
                items.add(adapter.getItem(i));
            }
            draggableItems = createDraggableItemsList(items);
            notifyDataSetChanged();
        }

        /**
         * Creates a list of draggable items from the original list
         *
         * @param originalList
         *          - the original list
         */
        private ArrayList<DraggableItem> createDraggableItemsList(ArrayList originalList) {
            ArrayList<DraggableItem> newItems = new ArrayList<DraggableItem>();
            for (int i = 0; i < originalList.size(); i++) {
                Object item = originalList.get(i);
                newItems.add(new DraggableItem(item, i));
            }
            return newItems;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getCount() {
            return draggableItems == null ? 0 : draggableItems.size();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public DraggableItem getItem(int i) {
            return draggableItems == null ? null : draggableItems.get(i);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getItemId(int i) {
            // Every id is 0, so rows are identified by position only.
            return 0;
        }

        /**
         * {@inheritDoc}
         * <p/>
         * If the item is being dragged it returns a place holder to fill in the gap; otherwise it returns the view from
         * the wrapped adapter.
         */
        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            DraggableItem item = getItem(i);
            View view;
            if (item.isDragging()) {
                // The placeholder takes the dragged row's last height, so the gap keeps the row's
                // size.
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(LayoutParams.WRAP_CONTENT, item.getViewSize());
                this.placeholder.setLayoutParams(lp);
                view = this.placeholder;
            } else {
                view = createView(i, convertView, viewGroup);
            }
            return view;
        }

        /**
         * Swap dragged view position as the vertical coordinate is dragged above (or below) the current position
         *
         * @param draggedItem
         *          - the item being dragged
         * @param y
         *          - the current vertical position of the user reordered item
         */
        public void checkCoordinateOutsidePlaceHolderAndUpdateList(DraggableItem draggedItem, float y) {
            // Compares y with the placeholder's bounds inside the list. Each move event shifts the
            // item by at most one slot in each direction.
            if (y < placeholder.getTop()) {
                swapDraggedView(draggedItem, -1);
            }
            if (y > placeholder.getTop() + placeholder.getHeight()) {
                swapDraggedView(draggedItem, +1);
            }
        }

        /**
         * Swaps the dragged item with its neighbour in the given direction
         *
         * @param draggedItem
         *          - the item being dragged
         * @param direction
         *          - the direction (1:down, -1:up)
         */
        private void swapDraggedView(DraggableItem draggedItem, int direction) {
            int index = draggableItems.indexOf(draggedItem);
            int newIndex = index + direction;
            // At either end the index is clamped, so the item swaps with itself. For example,
            // index 0 moving -1 gives newIndex 0, and the order stays the same.
            if (newIndex < 0) {
                newIndex = 0;
            }
            if (newIndex > getCount() - 1) {
                newIndex = getCount() - 1;
            }
            DraggableItem tmp = draggableItems.get(newIndex);
            draggableItems.set(newIndex, draggedItem);
            draggableItems.set(index, tmp);
            notifyDataSetChanged();
        }

        /**
         * Creates a view using the wrapped list adapters
         *
         * @param i
         *          - the position of the item in the list
         * @param convertView
         *          - if set will be recycled by the wrapped ListAdapter
         * @param viewGroup
         *          - the parent view group
         */
        private View createView(int i, View convertView, ViewGroup viewGroup) {
            DraggableItem item = getItem(i);
            // Maps the display position to the wrapped adapter's original position, so the wrapped
            // adapter's own order is never changed.
            // The shared placeholder is not one of the wrapped adapter's rows, so it is not
            // handed over for reuse.
            View v = adapter.getView(item.getItemIndex(), convertView == placeholder ? null : convertView, viewGroup);
            if (v != null && v.getLayoutParams() != null) {
                viewHeight = v.getLayoutParams().height;
            }
            item.setViewSize(viewHeight);
            // Start dragging when the handle is grabbed
            final View dragGrip = v.findViewById(dragGripResourceId);
            dragGrip.setTag(i);
            dragGrip.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    listView.dragStarted(dragGrip);
                    // Returning false leaves the event unconsumed, so it keeps being dispatched
                    // after the drag has started.
                    return false;
                }
            });
            return v;
        }

        /**
         * Returns the wrapped adapter's items in their current on-screen order, as a new raw list.
         */
        public ArrayList getReorderedList() {
            ArrayList<Object> items = new ArrayList<Object>();
            for (DraggableItem draggableItem : draggableItems) {
                items.add(draggableItem.item);
            }
            return items;
        }
    }


}
