/*
 * A context key that can stand in for a base key. It resolves the base key to its root once, at
 * construction, and keeps that root as topmostKey. matchesKey accepts this key itself or that
 * root. castElement narrows an element through the supplied caster.
 */
package coroutines.context;

import functions.SafeCaster;

public abstract class AbstractContextKey implements CoroutineContext.ContextKey {
   private final CoroutineContext.ContextKey topmostKey;
   private final SafeCaster safeCast;

   public AbstractContextKey(CoroutineContext.ContextKey baseKey, SafeCaster safeCast) {
      super();
      this.safeCast = safeCast;
      // Flattens chains: if C is built on B and B on A, then B's topmostKey is already A, so C
      // stores A rather than B.
      this.topmostKey = baseKey instanceof AbstractContextKey ? ((AbstractContextKey)baseKey).topmostKey : baseKey;
   }

   public final boolean matchesKey(CoroutineContext.ContextKey key) {
      boolean matches;
      if (key != this && this.topmostKey != key) {
         matches = false;
      } else {
         matches = true;
      }

      return matches;
   }

   public final CoroutineContext.ContextElement castElement(CoroutineContext.ContextElement element) {
      return (CoroutineContext.ContextElement)this.safeCast.cast(element);
   }
}
