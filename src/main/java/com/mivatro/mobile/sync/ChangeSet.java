package com.mivatro.mobile.sync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * created holds update elements. updated and deleted hold base elements, and updated ones already
 * carry the update's data.
 */
public class ChangeSet<T, K> {

	/**
	 * Matches and compares elements when building a change set.
	 */
	public interface ChangeComparator<T, K> {

		/**
		 * A base element matches if any of these keys maps to it. An empty set never matches.
		 */
		public Set<K> getKeys(T element);

		/**
		 * Compares the two elements to determine if they hold the same data
		 */
		public boolean same(T local, T remote);

		/**
		 * Copies the update's data into the base element that is kept.
		 */
		public void copyToBase(T base, T update);
	}

	public Collection<T> created = new ArrayList<T>();
	public Collection<T> updated = new ArrayList<T>();
	public Collection<T> deleted = new ArrayList<T>();

	public boolean isEmpty() {
		return created.isEmpty() && updated.isEmpty() && deleted.isEmpty();
	}

	public void clear() {
		created.clear();
		updated.clear();
		deleted.clear();
	}

	public static <T, K> ChangeSet<T, K> create(Map<K, T> base, Collection<T> update, ChangeComparator<T, K> comparator) {
		return new ChangeSetFactory<T, K>().build(base, update, comparator);
	}

}
