/*
 * The shared empty coroutine context. fold returns the initial value unchanged, get always returns
 * null, and minusKey returns the same instance. The private constructor and INSTANCE keep one
 * object, so every empty context shares the hash code 0.
 */
package coroutines.context;

import functions.FoldOperation;

import java.io.Serializable;

public final class EmptyContext implements CoroutineContext, Serializable {
   public static final EmptyContext INSTANCE = new EmptyContext();

   private EmptyContext() {
   }

   @Override
   public Object fold(Object initial, FoldOperation operation) {
      return initial;
   }

   @Override
   public CoroutineContext.ContextElement get(CoroutineContext.ContextKey key) {
      return null;
   }

   @Override
   public int hashCode() {
      return 0;
   }

   @Override
   public CoroutineContext minusKey(CoroutineContext.ContextKey key) {
      return this;
   }

   @Override
   public String toString() {
      return "EmptyCoroutineContext";
   }

   private Object readResolve() {
      // Deserializing gives back the shared instance, so identity checks still hold.
      return INSTANCE;
   }
}
