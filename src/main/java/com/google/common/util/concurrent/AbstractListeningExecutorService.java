/*
 * Supplies the submit, invokeAny and invokeAll methods of ListeningExecutorService on top of a
 * subclass's execute method. Every task is wrapped in a ListenableFutureTask before it is
 * executed, so each returned future can take listeners. invokeAny delegates to
 * MoreExecutors.invokeAnyImpl, and the two invokeAll methods run all tasks and then wait for them,
 * cancelling every future if they leave early.
 */
package com.google.common.util.concurrent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

abstract class AbstractListeningExecutorService implements ListeningExecutorService 
{
    AbstractListeningExecutorService() 
	{
    }
    
    @Override
    public ListenableFuture<?> submit(Runnable task) 
	{
        // The wrapper is both the Runnable given to execute and the future handed back, so the
        // caller sees the result of that same execution.
        ListenableFutureTask<Void> ftask = ListenableFutureTask.create(task, null);
        execute(ftask);
        return ftask;
    }
    
    @Override
    public <T> ListenableFuture<T> submit(Runnable task, T result) 
	{
        ListenableFutureTask<T> ftask = ListenableFutureTask.create(task, result);
        execute(ftask);
        return ftask;
    }
    
    @Override
    public <T> ListenableFuture<T> submit(Callable<T> task) 
	{
        ListenableFutureTask<T> ftask = ListenableFutureTask.create(task);
        execute(ftask);
        return ftask;
    }
    
    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
        try {
            // With the timed flag false the implementation does not time out, so a
            // TimeoutException here becomes an AssertionError.
            return (T) MoreExecutors.invokeAnyImpl(this, tasks, false, 0L);
        } catch (TimeoutException cannotHappen) {
            throw new AssertionError();
        }
    }
    
    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return (T) MoreExecutors.invokeAnyImpl(this, tasks, true, unit.toNanos(timeout));
    }
    
    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
        Objects.requireNonNull(tasks);
        List<Future<T>> futures = new ArrayList<>(tasks.size());
        boolean done = false;
        try {
            for (Callable<T> t : tasks) {
                ListenableFutureTask<T> ft = ListenableFutureTask.create(t);
                futures.add(ft);
                execute(ft);
            }
            // Waiting on each future in turn returns only after every task has finished; task
            // failures and cancellations are ignored because they are recorded in each future.
            for (Future<?> future : futures) {
                if (!future.isDone()) {
                    try {
                        future.get();
                    } catch (ExecutionException ignored) {
                    } catch (CancellationException ignored) {
                    }
                }
            }
            done = true;
            return futures;
        } finally {
            // Reached with done false when waiting is interrupted or execute throws; every future
            // is then cancelled, including ones already finished, where cancel has no effect.
            if (!done) {
                for (Future<?> future2 : futures) {
                    future2.cancel(true);
                }
            }
        }
    }
    
    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException {
        if (tasks == null || unit == null) {
            // Throwing null raises a NullPointerException.
            throw null;
        }
        long nanos = unit.toNanos(timeout);
        List<Future<T>> futures = new ArrayList<>(tasks.size());
        boolean done = false;
        try {
            for (Callable<T> task : tasks) {
                futures.add(ListenableFutureTask.create(task));
            }
            long lastTime = System.nanoTime();
            Iterator<Future<T>> it = futures.iterator();
            while (it.hasNext()) {
                Future<T> future = it.next();
                // The cast holds because every element was created as a ListenableFutureTask.
                execute((Runnable) future);
                long now = System.nanoTime();
                nanos -= now - lastTime;
                lastTime = now;
                // The elapsed time of each execute call is subtracted from the budget; once it
                // runs out, the tasks not yet executed are cancelled and the list is returned.
                if (nanos <= 0) {
                    while (it.hasNext()) {
                        it.next().cancel(true);
                    }
                    return futures;
                }
            }
            for (Future<T> f : futures) {
                if (!f.isDone()) {
                    if (nanos <= 0) {
                        return futures;
                    }
                    try {
                        // Each wait gets only the time that is left, so with a 100 ms timeout and
                        // 60 ms spent so far the next get waits at most 40 ms.
                        f.get(nanos, TimeUnit.NANOSECONDS);
                    } catch (CancellationException ignored) {
                    } catch (ExecutionException ignored) {
                    } catch (TimeoutException ignored) {
                        return futures;
                    }
                    long now2 = System.nanoTime();
                    nanos -= now2 - lastTime;
                    lastTime = now2;
                }
            }
            done = true;
            return futures;
        } finally {
            // Every early return above leaves done false, so a timeout also cancels all tasks that
            // are still running.
            if (!done) {
                for (Future<T> future2 : futures) {
                    future2.cancel(true);
                }
            }
        }
    }
}
