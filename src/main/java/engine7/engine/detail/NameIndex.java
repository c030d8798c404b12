/*
 * Maps member names from a comma-separated list to their positions in that list, looking them up
 * by string hash. The constructor hashes each trimmed name and sorts the hashes with their
 * positions kept in parallel. findIndex then binary-searches the hashes and returns the paired
 * position.
 */
package engine7.engine.detail;

import engine7.engine.ErrorCodeException;

public final class NameIndex {

	public final String name;
	public int[] nameHashes;
	public int[] nameIndices;

	public NameIndex(String name, String list) {
		// A list containing any space is split on comma-space, otherwise on a bare comma. Trim
		// removes any spaces left over either way, so "a, b" and "a,b" give the same hashes.
		String delimiter = list.indexOf(" ") >= 0 ? ", " : ",";
		String[] memberList = list.split(delimiter);
		nameHashes = new int[memberList.length];
		nameIndices = new int[memberList.length];
		for (int i = 0; i < memberList.length; i++) {
			nameHashes[i] = memberList[i].trim().hashCode();
			nameIndices[i] = i;
		}

		// Sort the hashes ascending, keeping the original indices alongside
		for (int i = 0; i < memberList.length - 1; i++) {
			for (int j = i + 1; j < memberList.length; j++) {
				sortPair(i, j);
			}
		}
		this.name = name;
	}

	/**
	 * Swaps the pair when out of order, moving the position with its hash so nameIndices[k] stays
	 * the list position of nameHashes[k].
	 */
	public final void sortPair(int a, int b) {
		int ad = nameHashes[a];
		int bd = nameHashes[b];
		if (ad > bd) {
			nameHashes[a] = bd;
			nameHashes[b] = ad;

			int idx = nameIndices[a];
			nameIndices[a] = nameIndices[b];
			nameIndices[b] = idx;
		}
	}

	@Override
	public boolean equals(Object o) {
		return name.equals((String) o);
	}

	public int findIndex(String member) {
		// Binary search over the sorted hashes
		int low = 0;
		// Only hashes are compared, and a name that is not found throws error code 4 rather than
		// returning a sentinel.
		int hash = member.hashCode();
		int high = nameHashes.length - 1;
		while (high >= low) {
			int mid = (low + (high - low) / 2);
			int midHash = nameHashes[mid];
			if (hash == midHash) {
				return nameIndices[mid];
			} else if (hash > midHash) {
				low = mid + 1;
			} else {
				high = mid - 1;
			}
		}
		throw new ErrorCodeException(4, "Don't find member: " + member);
	}
}
