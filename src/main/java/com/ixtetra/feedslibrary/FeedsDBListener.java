package com.ixtetra.feedslibrary;

import java.util.List;

/**
 * Told by FeedsDB of its changes. Inside a write transaction the per-feed calls are held back and
 * made after the commit, followed by transactionClosed with the same ids; a rolled-back
 * transaction reports nothing.
 */
public interface FeedsDBListener {
	void feedAdded(long id);

	void feedUpdated(long id);

	void feedDeleted(long id);

	void transactionClosed(List<Long> added, List<Long> updated, List<Long> deleted);
}
