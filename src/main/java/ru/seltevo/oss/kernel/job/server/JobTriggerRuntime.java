/*
 * Runs one job trigger on a timer. setTrigger loads the trigger's time window, persistence flag,
 * firing history and timer kind, then calls schedule, which asks the timer for the next fire time
 * and hands this task to the JobScheduler with the matching delay. When that delay ends, run takes
 * the lock and the WorkerTask base calls runImpl. runImpl passes this trigger to JobStore.fire,
 * records the returned time and firing history, and schedules again. fire runs the job with
 * trigger data placed in the shared context and returns the timer's next time. All mutable state
 * sits behind one lock, and a next time of zero means the trigger stops firing.
 */
package ru.seltevo.oss.kernel.job.server;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.worker.WorkerTask;
import ru.seltevo.oss.kernel.job.common.bean.JobTrigger;

class JobTriggerRuntime extends WorkerTask<JobContext> {


  private static final Logger logger = Logger.getLogger(JobTriggerRuntime.class);
  
  /**
   * Reentrant because run holds it while runImpl takes it again, and setTrigger holds it while
   * calling schedule, which locks too.
   */
  protected final ReentrantLock lock = new ReentrantLock();
  protected final JobScheduler jobScheduler;
  protected final JobStore jobStore;
  public final JobRuntime jobRuntime;
  public final long id;
  
  /**
   * Lower bound for next times: both schedule and SimpleJobTriggerTimer move an earlier start up
   * to this value.
   */
  private long timeFromMillis;
  /**
   * Upper bound checked only by SimpleJobTriggerTimer, where zero means no upper bound.
   */
  private long timeToMillis;
  /**
   * When true, next times are worked out from the stored fire times instead of the current clock.
   */
  private boolean persistent;
  private long fireTimePrevMillis;
  /**
   * Zero means nothing is pending, and runImpl only reschedules when this is positive.
   */
  private long fireTimeNextMillis;
  private long fireCount;


  /**
   * Null before the first full setTrigger and after cancel; schedule then cancels any future and
   * stops.
   */
  private JobTriggerTimer triggerTimer;

  /**
   * Fire time of the current future, so schedule can leave a pending run alone when the computed
   * time has not changed.
   */
  private long futureTime;
  private Future<?> future;
    
  /**
   * Fires every periodMillis up to count times, reading both from a newline-separated expression.
   * A blank expression gives one firing with no delay. A non-blank one without count gets count 0,
   * so next then always returns 0.
   */
  class SimpleJobTriggerTimer implements JobTriggerTimer {
    
    private long periodMillis;
    private long count;

    SimpleJobTriggerTimer(String expression) {
      if (Utils.notBlankString(expression)) {
        ParameterMap params = new Preferences(expression, "\n");
        this.periodMillis = params.getLong("periodMillis", 0L);
        this.count = params.getLong("count", 0L);
      } else {
        this.periodMillis = 0;
        this.count = 1;
      }
    }
    
    /**
     * Example: not persistent, start 10000, timeFromMillis 0, period 60000 gives 70000; with
     * timeToMillis 50000 it gives 0 instead. When persistent, the given start is replaced by the
     * stored fireTimeNextMillis.
     */
    public long next(long startMillis, long fireCount) {

      if (fireCount >= count) return 0;
      
      if (persistent)
        startMillis = fireTimeNextMillis;
      if (startMillis < timeFromMillis) 
        startMillis = timeFromMillis;
      
      long result = startMillis + periodMillis;
      if (timeToMillis != 0 && result > timeToMillis)
        return 0;
      
      Calendar calendar = new GregorianCalendar();
      calendar.setTimeInMillis(result);
      return calendar.getTimeInMillis();
    }
  }
  
  /**
   * Keys missing from the expression default to "*", which JobCalendar receives unchanged for each
   * field.
   */
  class CalendarJobTriggerTimer extends JobCalendar implements JobTriggerTimer {

    CalendarJobTriggerTimer(String expression) {

      ParameterMap params = new Preferences(expression, "\n");

      setYear(params.get("year", "*"));
      setMonth(params.get("month", "*"));
      setDayOfMonth(params.get("dayOfMonth", "*"));
      setDayOfWeek(params.get("dayOfWeek", "*"));
      
      setHour(params.get("hour", "*"));
      setMinute(params.get("minute", "*"));
      setSecond(params.get("second", "*"));
      
    }

    /**
     * Ignores fireCount and timeToMillis; the schedule ends only when JobCalendar.next returns
     * null, which is mapped to 0.
     */
    public long next(long startMillis, long fireCount) {
      Calendar calendar = new GregorianCalendar();
      calendar.setTimeInMillis(startMillis);
      calendar = next(calendar);
      return calendar != null ? calendar.getTimeInMillis() : 0;
    }
    
  }

  JobTriggerRuntime(JobScheduler jobScheduler, JobStore jobStore, long id, JobRuntime jobRuntime) {
    this.jobScheduler = jobScheduler;
    this.jobStore = jobStore;
    this.id = id;
    this.jobRuntime = jobRuntime;
  }


  /**
   * Holding the lock for the whole run keeps setTrigger, schedule and cancel from changing fields
   * while runImpl and the job are running.
   */
  @Override
  public void run() {
    final Lock lock = this.lock;
    lock.lock();
    try {
      super.run();
    } finally {
      lock.unlock();
    }
  }

  
  /**
   * Replaces all trigger state under the lock. TYPE_CALENDAR picks the calendar timer, and any
   * other type id falls back to the periodic timer. schedule then runs at once under the same
   * lock.
   */
  void setTrigger(long timeFromMillis, long timeToMillis, boolean persistent, 
      int typeId, String expression, long fireTimePrevMillis, long fireTimeNextMillis, long fireCount, long version) {

    final Lock lock = this.lock;
    lock.lock();
    try {
    
      this.timeFromMillis = timeFromMillis;
      this.timeToMillis = timeToMillis;
      this.persistent = persistent;

      this.fireTimePrevMillis = fireTimePrevMillis;
      this.fireTimeNextMillis = fireTimeNextMillis;
      this.fireCount = fireCount;

      switch (typeId) {
        case JobTrigger.TYPE_CALENDAR:
          triggerTimer = new CalendarJobTriggerTimer(expression);
          break;
        default:
          triggerTimer = new SimpleJobTriggerTimer(expression);
          break;
      }

      schedule();
    } finally {
      lock.unlock();
    }
  }

  /**
   * Updates only the firing history and does not reschedule, so the pending future keeps its time.
   */
  void setTrigger(long fireTimePrevMillis, long fireTimeNextMillis, long fireCount, long version) {

    final Lock lock = this.lock;
    lock.lock();
    try {
      this.fireTimePrevMillis = fireTimePrevMillis;
      this.fireTimeNextMillis = fireTimeNextMillis;
      this.fireCount = fireCount;
    } finally {
      lock.unlock();
    }
  }
  
  /**
   * The context fields are set only for the job call and are cleared in finally, so an exception
   * cannot leave them in the context. fireCount + 1 counts this firing before runImpl increments
   * it: with count 3 and fireCount 2, next receives 3 and returns 0.
   */
  public long fire(long timeMillis) throws Exception {
    logger.debug("Fire");
    context.jobTriggerTime = new Date(fireTimeNextMillis);
    context.jobParamsString = jobRuntime.getParamsString();
    context.jobParams = jobRuntime.getParams();
    try {
      jobRuntime.call();
    } finally {
      context.jobTriggerTime = null;
      context.jobParamsString = null;
      context.jobParams = null;
    } 
    // Persistent triggers measure the period from the intended fire time; the others measure it
    // from when the job finished.
    if (persistent) {
      return triggerTimer.next(fireTimeNextMillis, fireCount + 1);
    } else {
      return triggerTimer.next(System.currentTimeMillis(), fireCount + 1);
    }
  }
  
  /**
   * Computes the next time from the previous fire time (persistent) or from now, clamped to
   * timeFromMillis. The delay is clamped at zero, so a time already past fires straight away.
   */
  public void schedule() {   
    lock.lock();
    try {
      if (triggerTimer == null) {
        if (future != null)
          future.cancel(false);
        fireTimeNextMillis = 0;
        return;
      }
      long startMillis;
      if (persistent) {
        startMillis = fireTimePrevMillis;
      } else {
        startMillis = System.currentTimeMillis();
      }      
      if (startMillis < timeFromMillis) 
        startMillis = timeFromMillis;
      long fireTimeNextMillis = triggerTimer.next(startMillis, fireCount);
      if (fireTimeNextMillis > 0) {
        // Comparing with futureTime avoids cancelling and recreating a future that is already due
        // at this very time.
        if (futureTime == fireTimeNextMillis) {
          // already scheduled for this time
        } else {
          if (future != null)
            future.cancel(false);
          this.fireTimeNextMillis = fireTimeNextMillis;
          futureTime = this.fireTimeNextMillis; 
          future = jobScheduler.schedule(this, Math.max(0, this.fireTimeNextMillis - System.currentTimeMillis()));
        }
      } else {
        if (future != null)
          future.cancel(false);
        this.fireTimeNextMillis = 0;
      }
    } finally {
      lock.unlock();
    }        
  }
  
  
  /**
   * No future is cancelled here because the future that led to this run is the one executing. A
   * result of -1 leaves the firing history as it was.
   */
  @Override
  protected void runImpl() throws Exception {
    final Lock lock = this.lock;
    lock.lock();
    try {

      long timeMillisCurrent = System.currentTimeMillis();
      long nextTimeMillis = jobStore.fire(context, this, timeMillisCurrent);
      if (nextTimeMillis != -1) {
        fireTimePrevMillis = timeMillisCurrent;
        fireTimeNextMillis = nextTimeMillis;
        fireCount++;
      }
      
      if (fireTimeNextMillis > 0) {
        if (logger.isDebugEnabled())
          logger.debug("Schedule to " + (fireTimeNextMillis - System.currentTimeMillis()) + "ms");
        futureTime = fireTimeNextMillis;
        future = jobScheduler.schedule(this, Math.max(0, fireTimeNextMillis - System.currentTimeMillis()));
      }
      
    } catch (Exception e) {
      // Store state is reloaded before the exception is passed on to the WorkerTask base.
      jobStore.load();
      throw e;
    } finally {
      lock.unlock();
    }
  }

  
  /**
   * futureTime is reset as well, so a later schedule creates a new future even for the old time.
   */
  public void cancel() {
    final Lock lock = this.lock;
    lock.lock();
    try {
      triggerTimer = null;
      if (future != null)
        future.cancel(false);
      fireTimeNextMillis = 0;
      futureTime = 0;
    } finally {
      lock.unlock();
    }
  }

  /**
   * Returns the next fire time in epoch milliseconds, or 0 when there is none.
   */
  interface JobTriggerTimer {
    public long next(long startMillis, long fireCount);
  }
  
}
