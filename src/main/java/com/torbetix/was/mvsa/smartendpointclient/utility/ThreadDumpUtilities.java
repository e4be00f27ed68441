/*
 * Writes a thread dump of the running JVM to the class logger: one block per live thread sorted by
 * id, then the deadlocked and monitor-deadlocked thread ids, then a CPU and user time list sorted
 * by CPU time, highest first. logThreadDump fills the shared static ThreadMXBean field first, and
 * both dumpToOutput and the ThreadInfoWrapper constructor read that field. Durations are formatted
 * by timeUnitFormattedString, which converts an amount to nanoseconds and lets each TimeUnit take
 * its share of a TimeCalculationContext accumulator, from hours down to nanoseconds.
 */
package com.torbetix.was.mvsa.smartendpointclient.utility;

import com.torbetix.security.logging.SecureLogger;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class ThreadDumpUtilities {

  private static final long MICROSECOND_IN_NANOSECONDS = 1000L;
  private static final long MILLISECOND_IN_NANOSECONDS = MICROSECOND_IN_NANOSECONDS * 1000L;
  private static final long SECOND_IN_NANOSECONDS = MILLISECOND_IN_NANOSECONDS * 1000L;
  private static final long MINUTE_IN_NANOSECONDS = SECOND_IN_NANOSECONDS * 60L;
  private static final long HOUR_IN_NANOSECONDS = MINUTE_IN_NANOSECONDS * 60L;
  private static final SecureLogger LOG = SecureLogger.getLogger(ThreadDumpUtilities.class);
  private static final String EMPTY_STRING = "";

  private ThreadDumpUtilities() {}

  /**
   * Stays null until the first logThreadDump call and is never reset after that; volatile so that
   * the double-checked locking in initThreadMxBean publishes the bean to every thread.
   */
  private static volatile ThreadMXBean threadMXBean;

  public static void logThreadDump() {
    initThreadMxBean();
    dumpToOutput(LOG::info);
  }

  /**
   * The second null check inside the lock stops two threads that both saw null from each fetching
   * and assigning the bean.
   */
  private static void initThreadMxBean() {
    if (threadMXBean == null) {
      synchronized (ThreadDumpUtilities.class) {
        if (threadMXBean == null) {
          threadMXBean = ManagementFactory.getThreadMXBean();
        }
      }
    }
  }

  private static void dumpToOutput(Consumer<String> sink) {
    // Each ThreadInfo carries up to 128 stack frames; getThreadInfo gives null for a thread that
    // ended between getAllThreadIds and this call, so those entries are dropped before wrapping.
    List<ThreadInfoWrapper> threadInfoWrappers =
        Arrays.stream(threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds(), 128))
            .filter(Objects::nonNull)
            .map(ThreadInfoWrapper::new)
            .collect(Collectors.toList());
    // Thread blocks are logged in ascending thread id order, each as its own sink call.
    List<String> threadDump =
        threadInfoWrappers.stream()
            .sorted(Comparator.comparing(ThreadInfoWrapper::getThreadId))
            .map(buildThreadDumpInfoString)
            .collect(Collectors.toList());
    threadDump.forEach(sink);
    // findDeadlockedThreads returns null when no thread is deadlocked, which prints as empty
    // brackets, "DeadlockedThreadIds = []".
    String deadlockedIds =
        threadMXBean.findDeadlockedThreads() == null
            ? EMPTY_STRING
            : arrayToItemsDelimitedString(threadMXBean.findDeadlockedThreads());
    String monitorIds =
        threadMXBean.findMonitorDeadlockedThreads() == null
            ? EMPTY_STRING
            : arrayToItemsDelimitedString(threadMXBean.findMonitorDeadlockedThreads());
    // CPU entries are ordered from highest CPU time to lowest, with ties broken by ascending
    // thread id; the times come from the snapshot each wrapper took when it was built.
    String threadTimes =
        threadInfoWrappers.stream()
            .sorted(
                Comparator.comparing(ThreadInfoWrapper::getThreadCpuTime)
                    .reversed()
                    .thenComparing(ThreadInfoWrapper::getThreadId))
            .map(buildCpuTimeEntry)
            .collect(Collectors.joining(",\n"));
    String deadlockMessage = String.format("DeadlockedThreadIds = [%s]\n\n", deadlockedIds);
    String monitorMessage =
        String.format("MonitorDeadlockedThreadIds = [%s]\n\n", monitorIds);
    String cpuMessage = String.format("ThreadCpuTimes = [\n%s\n]\n\n", threadTimes);
    sink.accept(deadlockMessage);
    sink.accept(monitorMessage);
    sink.accept(cpuMessage);
  }

  /**
   * The id is left-justified in a four-character field, so 7 becomes "7   " and the thread names
   * line up.
   */
  private static final Function<ThreadInfoWrapper, String> buildCpuTimeEntry =
      threadInfoWrapper ->
          "\tThreadCpuTime = "
              + threadInfoWrapper.threadCpuTimeString
              + " ThreadUserTime= "
              + threadInfoWrapper.threadUserTimeString
              + " ThreadId = "
              + String.format("%-4d", threadInfoWrapper.getThreadId())
              + " ThreadName = \""
              + threadInfoWrapper.getThreadName()
              + "\"";

  /**
   * Lock name and owner are appended only when getLockName is non-null, meaning the thread is
   * blocked or waiting on an object; the stack frames follow, one per line.
   */
  private static final Function<ThreadInfoWrapper, String> buildThreadDumpInfoString =
      t -> {
        StringBuffer buffer =
            new StringBuffer()
                .append("ThreadId = ")
                .append(t.getThreadId())
                .append(" ThreadName = \"")
                .append(t.getThreadName())
                .append("\" ");
        if (t.getLockName() != null) {
          buffer
              .append("\n LockName = ")
              .append(t.getLockName())
              .append("\n LockOwner = id: ")
              .append(t.getLockOwnerId())
              .append(", name: \"")
              .append(t.getLockOwnerName())
              .append("\"");
        }

        buffer
            .append("\n ThreadCpuTime = ")
            .append(nanoToMillisecondsString(t.getThreadCpuTime()))
            .append(" (")
            .append(t.threadCpuTimeString)
            .append(")")
            .append(" ThreadUserTime= ")
            .append(nanoToMillisecondsString(t.getThreadUserTime()))
            .append(" (")
            .append(t.threadUserTimeString)
            .append(")")
            .append("\n   java.lang.Thread.State: ")
            .append(t.getThreadState())
            .append(
                Arrays.stream(t.getStackTrace())
                    .map(st -> String.format("\n        at %s", st))
                    .collect(Collectors.joining()))
            .append("\n\n\n");
        return buffer.toString();
      };

  /**
   * Integer division truncates, so 1,234,567,890 ns gives "1,234 ms", and -1 gives "0 ms"; the
   * grouping separator follows the default locale.
   */
  private static String nanoToMillisecondsString(long nanoseconds) {
    return String.format("%,d ms", nanoseconds / MILLISECOND_IN_NANOSECONDS);
  }

  /**
   * A negative amount returns the expired marker. For 3,723,004 ms, strict gives "001:02:03.004"
   * and non-strict gives "1:2:3.4"; non-strict 5,250 ms omits hours and minutes and gives "5.250".
   */
  public static String timeUnitFormattedString(
      long amount, TimeUnit timeUnit, boolean strictFormatting) {
    if (amount < 0) {
      return "[Expired Thread]";
    }
    TimeCalculationContext timeCalculationContext = new TimeCalculationContext(amount, timeUnit);
    StringBuilder stringBuilder = new StringBuilder();
    if (timeCalculationContext.hours > 0 || strictFormatting) {
      stringBuilder.append(
          String.format(
              "%" + (strictFormatting ? "03" : "") + "d:", timeCalculationContext.hours));
    }
    // Minutes also print when hours were printed, so a zero between them stays visible: one hour
    // exactly gives "1:0:0.0" when not strict.
    if (timeCalculationContext.minutes > 0 || stringBuilder.length() > 0) {
      stringBuilder.append(
          String.format(
              "%" + (strictFormatting ? "02" : "") + "d:", timeCalculationContext.minutes));
    }
    stringBuilder.append(
        String.format("%" + (strictFormatting ? "02" : "") + "d.", timeCalculationContext.seconds));
    stringBuilder.append(
        String.format("%" + (strictFormatting ? "03" : "") + "d", timeCalculationContext.milis));
    return stringBuilder.toString();
  }

  private static String arrayToItemsDelimitedString(long[] array) {
    return Arrays.stream(array)
        .mapToObj(String::valueOf)
        .collect(Collectors.joining(", "));
  }

  /**
   * values() returns the constants in declaration order, largest to smallest, and
   * TimeCalculationContext relies on that so each unit only sees what the larger units left over.
   */
  public enum TimeUnit {
    HOUR(HOUR_IN_NANOSECONDS),
    MINUTE(MINUTE_IN_NANOSECONDS),
    SECOND(SECOND_IN_NANOSECONDS),
    MILLISECOND(MILLISECOND_IN_NANOSECONDS),
    MICROSECOND(MICROSECOND_IN_NANOSECONDS),
    NANO(1L);

    private final long durationInNanoseconds;

    TimeUnit(long durationInNanoseconds) {
      this.durationInNanoseconds = durationInNanoseconds;
    }

    /**
     * Below one unit the count stays 0 and the accumulator is left untouched. MICROSECOND and NANO
     * reach the default branch: they consume the remainder but record nothing, so anything under a
     * millisecond is dropped.
     */
    private void calculateTimeUnitCount(TimeCalculationContext context) {
      long value = 0;
      if (context.accumulator >= durationInNanoseconds) {
        value = context.accumulator / durationInNanoseconds;
        context.accumulator = context.accumulator % durationInNanoseconds;
      }
      switch (this) {
        case HOUR:
          {
            context.hours = value;
            break;
          }
        case MINUTE:
          {
            context.minutes = value;
            break;
          }
        case SECOND:
          {
            context.seconds = value;
            break;
          }
        case MILLISECOND:
          {
            context.milis = value;
            break;
          }
        default:
          break;
      }
    }
  }

  /**
   * Holds the hours-to-milliseconds breakdown of one duration; hours have no upper bound, so 25
   * hours stay 25 rather than rolling into days.
   */
  static class TimeCalculationContext {
    private final long rawNanos;
    private long hours = 0;
    private long minutes = 0;
    private long seconds = 0;
    private long milis = 0;

    private long accumulator;

    TimeCalculationContext(long raw, TimeUnit timeUnit) {
      long rawNanos = raw * timeUnit.durationInNanoseconds;
      this.rawNanos = rawNanos;
      this.accumulator = rawNanos;
      // The whole decomposition runs here, so the counts are complete once the constructor
      // returns; for 90,061,000,000 ns the result is 25 hours, 1 minute, 1 second and 0 ms.
      Arrays.stream(TimeUnit.values()).forEach(this::calculateTimeUnitCount);
    }

    private void calculateTimeUnitCount(TimeUnit timeUnit) {
      timeUnit.calculateTimeUnitCount(this);
    }
  }

  /**
   * Reads a thread's CPU and user time once, at construction, so sorting and both output sections
   * use the same values. The platform bean returns -1 when CPU time measurement is off or the
   * thread has ended, which formats as "[Expired Thread]".
   */
  static class ThreadInfoWrapper {
    private final ThreadInfo threadInfo;
    private final long threadCpuTime;
    private final long threadUserTime;
    private final String threadCpuTimeString;
    private final String threadUserTimeString;

    public ThreadInfoWrapper(ThreadInfo threadInfo) {

      this.threadInfo = threadInfo;
      // Relies on the shared threadMXBean field already being set by initThreadMxBean.
      this.threadCpuTime = threadMXBean.getThreadCpuTime(threadInfo.getThreadId());
      this.threadCpuTimeString =
          timeUnitFormattedString(threadCpuTime, TimeUnit.NANO, true);
      this.threadUserTime = threadMXBean.getThreadUserTime(threadInfo.getThreadId());
      this.threadUserTimeString =
          timeUnitFormattedString(threadUserTime, TimeUnit.NANO, true);
    }

    public long getThreadId() {
      return threadInfo.getThreadId();
    }

    public String getThreadName() {
      return threadInfo.getThreadName();
    }

    public String getLockName() {
      return threadInfo.getLockName();
    }

    public long getLockOwnerId() {
      return threadInfo.getLockOwnerId();
    }

    public String getLockOwnerName() {
      return threadInfo.getLockOwnerName();
    }

    public long getThreadCpuTime() {
      return threadCpuTime;
    }

    public long getThreadUserTime() {
      return threadUserTime;
    }

    public Thread.State getThreadState() {
      return threadInfo.getThreadState();
    }

    public StackTraceElement[] getStackTrace() {
      return threadInfo.getStackTrace();
    }
  }
}
