// Stand-in for a part of the vivo account SDK that the tree lacks (no registry serves it): a
// command sent to the account host; execute() runs it.
package com.evmerel.account.oauth.base.command;

public abstract class AbsCommand {
    public abstract void execute();
}
