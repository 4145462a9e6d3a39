/*
 * Immutable pair of object lists with a present flag. of() builds a present pair, and empty()
 * builds an absent one whose lists are null, so check present before reading first or second.
 */
package tv.pandora.kmpvr.customview;

import java.util.List;

final class ListResult {

	private ListResult(boolean present, List<Object> first, List<Object> second) {
		this.present = present;
		this.first = first;
		this.second = second;
	}

	public static ListResult of(List<Object> first, List<Object> second) {
		return new ListResult(true, first, second);
	}

	public static ListResult empty() {
		return new ListResult(false, null, null);
	}

	public final boolean present;
	public final List<Object> first;
	public final List<Object> second;
}
