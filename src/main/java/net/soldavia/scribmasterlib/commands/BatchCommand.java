package net.soldavia.scribmasterlib.commands;

/**
 * Implemented by commands that can absorb a following command instead of standing as a separate
 * step.
 */
public interface BatchCommand{

    /**
     * Try to batch Command with another one
     * @param command the Command to batch
     * @return true if batch successful
     */
    public boolean batchCommand(Command command);

}
