/*
 * Memoizes, per Selector, the predicate that getPredicate builds for each StateDefinition. The
 * HEAD injection answers from the cache and cancels the vanilla work. On a miss the method runs
 * and the RETURN injection stores its result, so RETURN only sees uncached calls. The first
 * definition gets a single immutable entry, and later ones go into a lazily created
 * ConcurrentHashMap.
 */
package com.dralerix.mixin.client;

import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.client.renderer.block.model.multipart.Selector;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Selector.class)
public abstract class SelectorPredicateMixin
{
    /**
     * Fast path for the first cached definition, matched by reference (==). It is volatile so an
     * entry published under the lock is visible to unlocked readers.
     */
    @Unique
    private volatile Map.Entry<StateDefinition<Block, BlockState>, Predicate<BlockState>>
            dralerix$firstPredicate;

    @Unique
    private volatile Map<StateDefinition<Block, BlockState>, Predicate<BlockState>>
            dralerix$additionalPredicates;

    @Inject(
            method = "getPredicate",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void dralerix$findPredicate(
            StateDefinition<Block, BlockState> definition,
            CallbackInfoReturnable<Predicate<BlockState>> cir)
    {
        Map.Entry<StateDefinition<Block, BlockState>, Predicate<BlockState>> first =
                this.dralerix$firstPredicate;

        // Example: with (A, P) stored, getPredicate(A) returns P here, while getPredicate(B)
        // leaves found null and falls through to the map.
        Predicate<BlockState> found =
                first != null && first.getKey() == definition ? first.getValue() : null;

        Map<StateDefinition<Block, BlockState>, Predicate<BlockState>> additional =
                this.dralerix$additionalPredicates;

        if (found == null && additional != null)
        {
            found = additional.get(definition);
        }

        // A null leaves cir alone, so vanilla computes the predicate.
        if (found != null)
        {
            cir.setReturnValue(found);
        }
    }

    @Inject(
            method = "getPredicate",
            at = @At("RETURN"),
            require = 0
    )
    private void dralerix$rememberPredicate(
            StateDefinition<Block, BlockState> definition,
            CallbackInfoReturnable<Predicate<BlockState>> cir)
    {
        Predicate<BlockState> predicate = cir.getReturnValue();

        // Null is never cached, which also keeps it out of the ConcurrentHashMap, since that map
        // rejects null values.
        if (predicate == null)
        {
            return;
        }

        Map.Entry<StateDefinition<Block, BlockState>, Predicate<BlockState>> first =
                this.dralerix$firstPredicate;

        if (first == null)
        {
            synchronized (this)
            {
                // Re-checked under the lock so two threads that miss at once cannot both take the
                // slot; the loser continues with the winner's entry.
                if (this.dralerix$firstPredicate == null)
                {
                    this.dralerix$firstPredicate = new AbstractMap.SimpleImmutableEntry<>(
                            definition,
                            predicate);

                    return;
                }

                first = this.dralerix$firstPredicate;
            }
        }

        // A definition matching the first key is already cached. For a repeated definition,
        // putIfAbsent keeps the predicate that was stored first.
        if (first.getKey() != definition)
        {
            this.dralerix$additionalCache()
                    .putIfAbsent(definition, predicate);
        }
    }

    @Unique
    private Map<StateDefinition<Block, BlockState>, Predicate<BlockState>>
    dralerix$additionalCache()
    {
        Map<StateDefinition<Block, BlockState>, Predicate<BlockState>> cache =
                this.dralerix$additionalPredicates;

        if (cache != null)
        {
            return cache;
        }

        // Double-checked creation: the volatile field lets the unlocked read above skip the lock
        // once the map exists.
        synchronized (this)
        {
            if (this.dralerix$additionalPredicates == null)
            {
                this.dralerix$additionalPredicates = new ConcurrentHashMap<>();
            }

            return this.dralerix$additionalPredicates;
        }
    }
}
