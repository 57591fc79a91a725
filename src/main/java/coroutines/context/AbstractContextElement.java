/*
 * A base for context elements whose key is fixed at construction. fold, get, minusKey and plus
 * each pass this element to the shared defaults in ContextElement.DefaultImpls. A subclass
 * supplies only the key through the constructor and inherits all other behavior.
 */
package coroutines.context;

import functions.FoldOperation;

public abstract class AbstractContextElement implements CoroutineContext.ContextElement {
   private final CoroutineContext.ContextKey key;

   public AbstractContextElement(CoroutineContext.ContextKey key) {
      super();
      this.key = key;
   }

   @Override
   public <R> R fold(R initial, FoldOperation operation) {
      return (R) CoroutineContext.ContextElement.DefaultImpls.fold(this, initial, operation);
   }

   @Override
   public <E extends CoroutineContext.ContextElement> E get(CoroutineContext.ContextKey key) {
      return (E) CoroutineContext.ContextElement.DefaultImpls.get(this, key);
   }

   @Override
   public CoroutineContext.ContextKey getKey() {
      return this.key;
   }

   @Override
   public CoroutineContext minusKey(CoroutineContext.ContextKey key) {
      return CoroutineContext.ContextElement.DefaultImpls.minusKey(this, key);
   }

   public CoroutineContext plus(CoroutineContext context) {
      return CoroutineContext.ContextElement.DefaultImpls.plus(this, context);
   }
}
