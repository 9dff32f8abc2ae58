package com.mivatro.mobile.sync;

import java.util.ArrayList;
import java.util.Collection;

// change set that additionally keeps the objects that were read
class SyncChangeSet<T, K> extends ChangeSet<T, K> {
    public Collection<T> read = new ArrayList<T>();
    
    @Override
    public boolean isEmpty()
    {
        // Empty only when there are no changes and nothing was read.
        return super.isEmpty() && read.isEmpty();
    }

    /**
     * Read objects are ignored, since they are not uploaded.
     */
    public boolean hasUploads() 
    {
        return !super.isEmpty();
    }
}
