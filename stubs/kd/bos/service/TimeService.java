// Stand-in for the host platform's time service.
package kd.bos.service;

import java.util.Date;

public class TimeService {
    public TimeService() {
    }

    public Date now() { return new Date(); }
}
