/*
 * Keeps relays in a list, each keyed by its listener, with at most one relay per listener. All
 * access is synchronized on that list.
 */
package com.welvavex.empower.em940;

import java.util.LinkedList;
import java.util.List;

class RelayManager<R extends AbstractRelay> {
	private final LinkedList<R> mRelays = new LinkedList<R>();
	
	/**
	 * Returns a list of current relays that can be safely iterated over.
	 * @return A copy of the relay list
	 */
	List<R> getRelayList() {
		synchronized(mRelays) {
			return new LinkedList<R>(mRelays);
		}
	}
	
	int getRelayCount() {
		synchronized(mRelays) {
			return mRelays.size();
		}
	}
	
	R getRelay(Object listener) {
		synchronized(mRelays) {
			for (R relay : mRelays) {
				// Listeners are matched by identity, not equals.
				if (relay.getListener() == listener) {
					return relay;
				}
			}
			
			return null;
		}
	}

	void addRelay(R newRelay) {
		Util.requireNonNull(newRelay, "newRelay is null!");
		synchronized(mRelays) {
			// Synchronized is reentrant, so the nested getRelay call takes the same monitor
			// without deadlock.
			if (getRelay(newRelay.getListener()) == null) {
				mRelays.add(newRelay);
			}
		}
	}
	
	R removeRelay(Object listener) {
		synchronized(mRelays) {
			R removedRelay = getRelay(listener);
			if (removedRelay != null) {
				mRelays.remove(removedRelay);
			}
			
			return removedRelay;
		}
	}
}
