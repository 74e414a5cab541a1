// Stand-in for the host platform's target optional orgs request.
package kd.bos.entity.botp.runtime;

public class GetTargetOptionalOrgsArgs extends PushArgs {
}
