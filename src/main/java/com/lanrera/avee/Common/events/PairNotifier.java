/*
 * A Notifier whose events carry two values as a Pair.
 */
package com.lanrera.avee.Common.events;

import com.lanrera.avee.Common.Pair;

public class PairNotifier<A, B> extends Notifier<Pair<A, B>> {
}
