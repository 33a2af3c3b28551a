/*
 * Binds a grid item layout to a GItemField and shows the item's title in the name text view. The
 * constructor maps the inflated views into the public fields and marks everything pending.
 * setGitem, or a change reported by the observed item through onFieldChange, sets a bit in
 * mDirtyFlags under a lock and asks for a rebind. executeBindings then takes and clears those bits
 * in one step and writes the title. The static inflate and bind methods create instances, and bind
 * rejects a view whose tag is not this layout's.
 */
package com.quanezo.awazliq.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanezo.awazliq.BR;
import com.quanezo.awazliq.GItemField;
import com.quanezo.awazliq.R;

public class GridviewitemBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // Only the card and the image are looked up by id, at slots 2 and 3. Slots 0 and 1, the
        // root layout and the name view, are filled by mapBindings without an entry here.
        sViewsWithIds.put(R.id.cardview, 2);
        sViewsWithIds.put(R.id.fldimage, 3);
    }

    // views
    @NonNull
    public final CardView cardview;
    @NonNull
    public final ImageView fldimage;
    @NonNull
    public final RelativeLayout fldlayout;
    @NonNull
    public final TextView fldname;
    // variables
    @Nullable
    private GItemField mGitem;

    // DIRTY
    private long mDirtyFlags = -1;

    public GridviewitemBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 1);
        // The array length 4 covers slots 0 to 3, which are the root, fldname, cardview and
        // fldimage.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.cardview = (CardView) bindings[2];
        this.fldimage = (ImageView) bindings[3];
        this.fldlayout = (RelativeLayout) bindings[0];
        this.fldlayout.setTag(null);
        this.fldname = (TextView) bindings[1];
        this.fldname.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Plain assignment replaces any pending bits with 0x4. Nothing is lost, because
            // executeBindings treats any bit inside 0x7 the same way.
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // gitem is the only variable this layout declares. Other ids return false so the caller
        // can tell the variable was not applied.
        if (BR.gitem == variableId) {
            setGitem((GItemField) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setGitem(@Nullable GItemField Gitem) {
        // Observation slot 0 moves to the new item, so its property changes come back through
        // onFieldChange with localFieldId 0.
        updateRegistration(0, Gitem);
        this.mGitem = Gitem;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.gitem);
        // The dirty bit is set before the rebind is requested, so the pass that follows sees it.
        super.requestRebind();
    }
    @Nullable
    public GItemField getGitem() {
        return mGitem;
    }


    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeGitem((GItemField) object, fieldId);
        }
        return false;
    }
    private boolean onChangeGitem(GItemField Gitem, int fieldId) {
        // BR._all means the whole item changed, so it sets the same bit as setGitem. BR.title
        // sets bit 0x2. Other ids return false and cause no rebind.
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.title) {
            synchronized(this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Reading and clearing under the same lock means a bit set by another thread after
            // this point waits for the next pass instead of being wiped.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        String gitemTitle = null;
        GItemField gitem = mGitem;

        // Any of the three bits starts a refresh. For example, a title change sets 0x2, and 0x2 &
        // 0x7 is 2, which is nonzero.
        if ((dirtyFlags & 0x7L) != 0) {

                // With no item, gitemTitle stays null, so the name view is given null text.
                if (gitem != null) {
                    // read gitem.title
                    gitemTitle = gitem.getTitle();
                }
        }
        if ((dirtyFlags & 0x7L) != 0) {
            TextViewBindingAdapter.setText(this.fldname, gitemTitle);
        }
    }

    @NonNull
    public static GridviewitemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static GridviewitemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return DataBindingUtil.<GridviewitemBinding>inflate(inflater, com.quanezo.awazliq.R.layout.gridviewitem, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static GridviewitemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static GridviewitemBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // The layout is inflated with no parent and not attached, then goes through the same tag
        // check as bind.
        return bind(inflater.inflate(com.quanezo.awazliq.R.layout.gridviewitem, null, false), bindingComponent);
    }
    @NonNull
    public static GridviewitemBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static GridviewitemBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // The tag must equal "layout/gridviewitem_0". For any other view, including one with no
        // tag, this throws instead of mapping the wrong views.
        if (!"layout/gridviewitem_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new GridviewitemBinding(bindingComponent, view);
    }
}
