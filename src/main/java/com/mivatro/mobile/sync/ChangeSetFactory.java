package com.mivatro.mobile.sync;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ChangeSetFactory<T, K> {

	/**
	 * Returns the first hit in the set's iteration order. With several matching keys, which one
	 * wins depends on that order.
	 */
	private T find(Map<K, T> map, Set<K> keys) {
		T value = null;
		for(K key : keys) {
			value = map.get(key);
			if(value != null)
				break;
		}
		return value;
	}

	public ChangeSet<T, K> build(Map<K, T> base, Collection<T> update, ChangeSet.ChangeComparator<T, K> comparator) {

		ChangeSet<T, K> changeSet = new ChangeSet<T, K>();

		// Base values not matched by the update end up in the deleted set
		Set<T> removed = new HashSet<T>(base.values());

		// Match update elements against the base to find created and updated elements
		for(T updateValue : update) {
			T baseValue = find(base, comparator.getKeys(updateValue));
			if(baseValue != null) {
				checkUpdated(comparator, changeSet, baseValue, updateValue);
				// If two update elements match the same base, both are compared against it and the
				// second copy wins. The base may then appear twice in updated.
				removed.remove(baseValue);
			} else {
				onCreated(changeSet, updateValue);
			}
		}

		for(T entry : removed)
			onDeleted(changeSet, entry);

		return changeSet;
	}

	/**
	 * Checks if an object was changed. Default implementation updates existing if unequal. Override to implement
	 * semi-intelligent change detection.
	 */
	protected void checkUpdated(ChangeSet.ChangeComparator<T, K> comparator, ChangeSet<T, K> changeSet, T base, T update) {
		// Unchanged elements appear in no list.
		if(!comparator.same(base, update)) {
			comparator.copyToBase(base, update);
			onUpdated(changeSet, base);
		}
	}

	protected void onCreated(ChangeSet<T, K> changeSet, T value) {
		changeSet.created.add(value);
	}

	protected void onUpdated(ChangeSet<T, K> changeSet, T value) {
		changeSet.updated.add(value);
	}

	protected void onDeleted(ChangeSet<T, K> changeSet, T value) {
		changeSet.deleted.add(value);
	}

}
