package com.hp.mx.core.daemon;

/**
 * A unit of work handed to the controllers that change stored objects. Each
 * controller call commits on its own; the transaction names who asked.
 */
public class MxCoreTransaction
{
    private String myOwner;

    /**
     * With no owner given, the owner is the name of the calling thread.
     */
    public MxCoreTransaction()
    {
        this(Thread.currentThread().getName());
    }

    public MxCoreTransaction(String owner)
    {
        myOwner = owner;
    }

    public String getOwner()
    {
        return myOwner;
    }
}
