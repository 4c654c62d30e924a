package com.dalvaza.util.scheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Represents a recurrent event, as a set of temporal rules of increasing granularity.<br>
 * Calling {@link #nextTrigger()} returns the next temporal date satisfying
 * the provided rules.
 *
 */
public class Periodicity {

  /**
   * Represents a stateful Periodicity unit.
   */
  protected static class Period {
    /** Parent period (one level lower) */
    protected final Period parent;
    /**
     * Current value of this period field. Should fit between {@link #min} and {@link #max}.
     * If {@link #grid} is not null, {@link #gridOffset} is the grid offset of {@link #current}.
     * */
    protected int current = 0;
    /** Absolute increase reference. Checking it is the way to know whether
     * a parent (or any ancestor) has rolled. */
    protected long increaseRef = 0;
    /** Minimum allowed value for this field */
    protected int permanentMin = 0;
    /** Maximum (excluded) allowed value for this field
     * */
    protected int permanentMax = 0;
    /**
     * Minimum (included) value for this field (may be modified to subrange
     * boundaries.
     */
    protected int min = 0;
    /**
     * Maximum (excluded) value for this field (may be modified to subrange boundaries).
     */
    protected int max = 0;
    /** During a range, defines the incrementation sub step. */
    protected int step = 1;
    /** Sorted array of integers to use as the successive values allowed for this level.
     * When set, it overrides {@link #min}, {@link #max} and {@link #step}. */
    protected int[] grid = null;
    /**
     * Offset in {@link #grid} where the current value is found. If within the grid,
     * {@link #grid}{@code [gridOffset] == }{@link #current}.
     */
    protected int gridOffset = 0;
    /**
     * If true, any value is allowed within the interval described by {@link #min} and
     * {@link #max}.
     */
    protected boolean any = false;
    
    /**
     * If set to true, the next value will be randomly set by {@link #increase(int)}
     * when the range is exceeded.
     * */
    protected boolean random = false;

    /** Unit Prng for random values */
    protected Random prng;
    /** A title, just to make debugging messages more readable. */
    protected String title = "unknown";
    
    protected void checkInvariants() throws RuntimeException
    {
      // A grid replaces min, max and step, so it cannot coexist with any.
      if(any && grid != null)
        throw new RuntimeException("any with non-null grid");
      if(grid == null)
      {
        if(permanentMax == permanentMin)
          throw new RuntimeException("max == min == " + max);
        else if(permanentMax < permanentMin)
          throw new RuntimeException("max < min");
        if(step <= 0)
          throw new RuntimeException("step == " + step);       
      }
      else if(grid.length == 0)
        throw new RuntimeException("empty grid");
    }
    
    protected void checkValue(int value) throws RuntimeException 
    {
      // permanentMax is exclusive: for a range of 0 to 60, only 0 to 59 pass.
      if (value < permanentMin || value >= permanentMax)
        throw new IllegalArgumentException("invalid value for " + title + ": " + value);
    }
    
    /**
     * Initializes an unit.<br>
     * This will set the current value for that unit that must fit in its bounds.
     * @param parent the parent unit (one level lower).
     * @param min the minimum value for that unit.
     * @param max the maximum value for that unit.
     */
    public Period(Period parent, int min, int max)
    {
      this.parent = parent;
      this.current = min;
      this.min = min;
      this.permanentMin = min;
      this.max = max;
      this.permanentMax = max;
      this.step = 1;
      checkInvariants();
    }

    /**
     * Initializes an unit.<br>
     * This will set the current value for that unit.
     * @param parent the parent unit (one level lower).
     * @param max the maximum value for that unit.
     */
    public Period(Period parent, int max)
    {
      this(parent, 0, max);
    }

    /**
     * Initializes an unit.<br>
     * This will set the current value for that unit that must fit in its bounds.
     * @param parent the parent unit (one level lower).
     * @param min the minimum value for that unit.
     * @param max the maximum value for that unit.
     * @param title a title for that unit.
     */
    public Period(Period parent, int min, int max, String title)
    {
      this(parent, min, max);
      this.title = title;
    }


    /**
     * Initializes an unit.<br>
     * This will set the current value for that unit.
     * @param parent the parent unit (one level lower).
     * @param max the maximum value for that unit.
     * @param title a title for that unit.
     */
    public Period(Period parent, int max, String title)
    {
      this(parent, max);
      this.title = title;
    }

    /**
     * Initializes an unit without a parent.
     * @param max the maximum value (must be > 0)
     */
    public Period(int max)
    {
      this(null, max);
    }

    /**
     * Initializes an unit without a parent.
     * @param max the maximum value (must be > 0)
     * @param title a title for that unit.
     */
    public Period(int max, String title)
    {
      this(max);
      this.title = title;
    }


    /*=====================
     * Range configuration =
     *=====================*/
    
    /** Restricts to one value. */
    public void setFixedValue(int value)
    {
      Scheduler.logger.trace("setting " + title + " to fixed value " + value);
      checkValue(value);
      min = value;
      // max is exclusive, so the range holds exactly one value.
      max = min + 1;
      step = 1;
      grid = null;
      any = false;
      random = false;
      checkInvariants();
    }
    /**
     * Sets the step used to move within the current range, dropping any grid.
     * 
     * @param value the step
     */
    public void setStep(int value)
    {
      Scheduler.logger.trace("setting " + title + " step to " + value);
      step = value;
      grid = null;     
      random = false;
    }

    /**
     * Resets the range to default.
     */
    public void setAny()
    {
      Scheduler.logger.trace("setting " + title + " to any");
      min = permanentMin;
      max = permanentMax;
      setStep(1);
      any = true;
      random = false;
      checkInvariants();
    }
    
    /***
     * Resets the range to random.
     */
    public void setRandom()
    {
      random = true;
      step = 1;
      any = false;
    }

    /* Here, we use the extract-and-override pattern instead of abstract getValueOf and getValueName
     * methods to reduce the number of subclasses */
    
    /**
     * Resolves a literal to an integer value. Throws NumberFormatException if the literal is
     * invalid.
     * @param lit
     * @return
     */
    protected int resolveLiteral(String lit)
    {
      return Integer.parseInt(lit);
    }
    
    /**
     * Extracts a "non-field" literal.
     * @param lit
     * @return
     */
    protected int resolveStep(String lit)
    {
      return Integer.parseInt(lit);
    }

    /**
     * 'Reverses' the result computed by {@link #resolveLiteral(String)}: converts
     * a stored value into a "literal".
     * @param num
     * @return
     */
    protected String getLiteral(int num)
    {
      return Integer.toString(num);
    }
    
    /**
     * 'Reverses' the result computed by {@link #resolveStep(String)}: converts
     * a stored value into a "literal".
     * @param num
     * @return
     */
    protected String getStep(int num)
    {
      return Integer.toString(num);
    }
    
    
    /**
     * Sets the range described by the expression, complying with the crontab syntax except:
     * <ul>
     * <li>a '/step' expression may not correspond to a step that exactly divides the range</li>
     * <li>a '/&#42;' expression generates a random value within the range</li>
     * <li>if literal values are not numeric, this is defined by {@link Period#resolveLiteral(String)}</li>
     * </ul>
     * @param expr
     * @throws IllegalArgumentException
     */
    public void setCrontabExpression(String expr) throws IllegalArgumentException
    {
      Scheduler.logger.trace("setting " + title + " to cron-like expression " + expr);
      if(expr.length() != 0)
      {
        final String[] csegs = expr.split(Pattern.quote(","));
        String[] segs;
        String[] nums; // min, max at most
        String[] dsegs;
        if(csegs.length == 1)
        {
          segs = expr.split(Pattern.quote("/"));
          if(segs[0].equals("*"))
            setAny();
          else
          {
            nums = segs[0].split(Pattern.quote("-"));
            int min = resolveLiteral(nums[0]);
            if(nums.length == 1)
              setFixedValue(min);
            else if(nums.length == 2)
            {
              int max = resolveLiteral(nums[1]);
              // The crontab upper bound is inclusive but max is exclusive. Example: "10-20" gives
              // min 10 and max 21.
              setRecurrent(min, max + 1);
            }
            else
              throw new IllegalArgumentException("invalid expression (too many dashes): " + expr);
          }
          
          // The step is applied after the range. setStep drops any grid and the random flag.
          if(segs.length >= 2)
          {
            if(segs[1].equals("*"))
              setRandom();
            else
            {
              int step = resolveStep(segs[1]);
              this.setStep(step);
            }
          }
        }
        else
        {
          /* List with values */
          List<Integer> list = new ArrayList<Integer>();
          for (String seg : csegs)
          {
            segs = seg.split(Pattern.quote("/"));
            dsegs = segs[0].split(Pattern.quote("-"));
            if(segs.length > 2 || dsegs.length > 2)
              throw new IllegalArgumentException("invalid expression");
            else if(dsegs.length == 1 && segs.length == 1)
            {
              // Simple value
              int num = resolveLiteral(dsegs[0]);
              // Duplicates are skipped here; setGrid sorts the values afterwards.
              if(!list.contains(num))
                list.add(num);
            }
            else
            {
              // Shared logic for range and step...
              final int up = dsegs.length == 1 ? min : resolveLiteral(dsegs[0]);
              final int down = dsegs.length == 1 ? max : resolveLiteral(dsegs[1]) + 1;
              final int st = segs.length >= 2 ? resolveStep(segs[1]) : 1;
              for(int i = up; i < down; i += st)
              {
                if(!list.contains(i))
                  list.add(i);
              }
            }
          }
          int[] grid = new int[list.size()];
          for (int i = 0; i < list.size(); i++)
            grid[i] = list.get(i);
          this.setGrid(grid);
        }
      }
      else
        throw new IllegalArgumentException("empty expression");
    }
    
    /**
     * Restricts the possible values to the {@code grid} specification (array of allowed values).
     * Grid values must be within permanentMin - permanentMax and are internally sorted.
     * @param grid
     */
    public void setGrid(int[] grid)
    {
      Scheduler.logger.trace("setting " + title + " to " + grid.length + " grid items");
      min = 0;
      max = 0;
      // Grid mode clears min, max and step. The grid wrap estimate in increase relies on min being
      // 0.
      step = 0;
      any = false;

      this.grid = new int[grid.length];
      for (int i = 0; i < grid.length; i++)
      {
        checkValue(grid[i]);
        this.grid[i] = grid[i];
      }
      Arrays.sort(this.grid);
      gridOffset = 0;
      checkInvariants();
    }
    
    /**
     * Adds a range bounds {@code min} to {@code max}, beginnin from the minimum bound and
     * increase by step.
     * @param min the range beginning.
     * @param max the range end.
     * @param step the step between occurences of the range.
     */
    public void setRecurrent(int min, int max, int step)
    {
      Scheduler.logger.trace("setting " + title + " to " + min + "-" + max + "/" + step);
      this.min = min;
      this.max = max;
      this.step = step;
      grid = null;
      any = false;
      // The range is clamped to the permanent bounds, which keeps checkInvariants satisfied.
      if(this.min < permanentMin) this.min = permanentMin;
      if(this.max > permanentMax) this.max = permanentMax;
      
      checkInvariants();
    }
    /**
     * Adds a range bounds {@code min} to {@code max}, beginning from the minimum bound
     * and increase by one.
     * @param min the range beginning.
     * @param max the range end.
     */
    public void setRecurrent(int min, int max)
    {
      setRecurrent(min, max, 1);
    }
    /**
     * Adds a range, more human-friendly than define a step size.
     * Step is {@code (max - min) / count}
     * @param min
     * @param max
     * @param count
     */
    public void setRecurrentCount(int min, int max, int count)
    {
      // Example: (0, 60, 4) gives step 15. A count larger than the span gives step 1. A count of 0
      // throws ArithmeticException from the integer division.
      setRecurrent(min, max, Math.max(1, (max - min) / count));
    }

    /**
     * Returns current value of this Period.
     * */
    public int get()
    {
      if(grid == null)
      {
        return current;
      }
      return gridOffset >= 0 && gridOffset < grid.length ? grid[gridOffset] : current;
    }
    
    /**
     * Forces the current value. 
     * @param value
     */
    public void setCurrentValue(int value)
    {
      current = value;
      if(grid != null)
      {
        gridOffset = -1;
        // Leaves gridOffset on the last index whose value is <= value, or -1 below grid[0]. Once
        // the final index is reached the loop always steps past it. Example with grid {10, 20}: 5
        // gives -1, 15 gives 0, and 20 or 25 gives 2. get() then falls back to current.
        while(gridOffset < grid.length && (gridOffset + 1 == grid.length || grid[gridOffset + 1] <= value))
          ++gridOffset;
      }
    }

    /**
     * Returns a random long, lazily creating the PRNG.
     * @return a random long
     */
    private long nextLong()
    {
      if(prng == null)
      {
        final long seed = System.nanoTime();
        // The generator is created on first use and seeded from the clock mixed with Math.random.
        prng = new Random(seed ^ Double.doubleToLongBits(Math.random()));
      }
      return prng.nextLong();
    }

    /**
     * Increment parent.
     * @param inc
     */
    protected void increaseParent(int inc)
    {
      if(parent != null)
      {
        long lastParentRef = parent.increaseRef;
        parent.increase(inc);
        final long incParentRef = parent.increaseRef - lastParentRef;
        if(incParentRef > 1)
        {
          // Each parent unit beyond the first is a full cycle of this level. Example: the parent's
          // increaseRef grows by 3 and this level spans 60, so 120 is added.
          increaseRef += (incParentRef - 1) * (permanentMax - permanentMin);
          Scheduler.logger.trace("parent of " + title + " increased by " + increaseRef + " units, taking note");
        }
      }
    }
    
    /**
     * Increases current value by a quantity no more than {@code inc}.<br>
     * This method internally make the value switch to next grid, or within the internal increment
     * step (but not both). This means if <b>inc</b> is greater than one, the increase
     * will be made towards the next grid (or boundary).<br>
     * This will potentally cascade to the ancestor chain. <br>
     * It will be made sure that if the current value is outside the bounds, it will be set to the
     * minimum found.
     * @param inc
     * @return the new value
     */
    public int increase(int inc)
    {
      if(grid == null)
      {
        if(inc > 0)
        {
          if(inc % step != 0)
          {
            // Rounds inc up to a multiple of step. Example: step 15 turns inc 7 into 15 and inc 20
            // into 30.
            inc = (inc + step - 1) / step * step;
            Scheduler.logger.trace("adjusting " + title + " step to " + inc);
          }
          Scheduler.logger.trace("increasing " + title + ": " + current + " + " + inc);
          current += inc;
          
          // Lower/upper checks
          if(current < min)
          {
            Scheduler.logger.trace("increasing " + title + " to limit " + min);
            current = min;
          }

          /* The following is interesting because it allows to change the sub period step on the fly,
           * but maybe useless. Dangerous
           */
          if((current - min) % step != 0)
          {
            final int prevValue = current;
            // Snaps down to a step boundary counted from min. Example: min 0, step 15, current 37
            // becomes 30.
            current = min + (current - min) / step * step;
            Scheduler.logger.trace("increasing " + title + " value from " + prevValue + " to shifted value " + current);
          }
        }
        else
        {
          if(current < min)
          {
            Scheduler.logger.trace("increasing " + title + " to lower boundary" + min);
            current = min;
          }
          else if((current - min) % step != 0)
          {
            final int prevValue = current;
            // With inc <= 0 this only revalidates, so it snaps up instead. Example: min 0, step
            // 15, current 37 becomes 45.
            current = min + (current - min + step - 1) / step * step;
            Scheduler.logger.trace("adjusting " + title + " value from " + prevValue + " to shifted value " + current);
          }
        }
        
        // With random set and step > 0, this always takes the rollover branch, so every increase
        // draws a new random value.
        if(current < max && (!random || step <= 0))
        {
          /* We're good! */
          Scheduler.logger.trace(title + " value " + current + " is within range " + min + " - " + max);
        }
        else
        {
          Scheduler.logger.trace("reached " + title + " upper limit of " + max + " with " + current);          
          
          // We overstepped max, see if overstepping things up
          
          // Absolute increase, relative to the packet interval
          int increase = 1;
          final int prevCurrent = current;
          
          // Now, set back to min
          if(random)
          {
            // The unsigned shift keeps the long non-negative, so the remainder lies in [0, max -
            // min). Example: min 0, max 60 gives 0 to 59.
            current = (int)((nextLong() >>> 1) % (max - min)) + min;
          }
          else
          {
            final int range = permanentMax - permanentMin;
            // Wraps over the full permanent range, not the subrange. Example: minute 58 + 5 with
            // range 60 gives 3. The bounds check further down then pulls it into min..max.
            current = ((current - permanentMin) % range) + permanentMin;
          }
          
          // Generate the upper level increase
          // gets absolute counts of root parents, count our iterations
          if(parent != null)
          {
            long prevRef = increaseRef;
            Scheduler.logger.trace("propagating increase from "
                + title + " to parent " + parent.title);
            increaseParent(1);
            final long incRef = increaseRef - prevRef;
            if(incRef > 1)
            {
              // Generate the difference
              long additional = incRef - 1;
              // The parent moved by more than the one unit expected, so the excess is taken back
              // from current, never going below min.
              if(current > additional)
              {
                Scheduler.logger.trace("seen " + title + " absolute increse of "
                    + incRef + " when expecting "
                    + 1 + ", decreasing value " + current + " by " + additional);
                current -= additional;
              }
              else
              {
                Scheduler.logger.trace("seen " + title + " absolute increse of "
                    + incRef + " when expecting "
                    + 1 + ", decreasing value " + current + " to minimum " + min);
                current = min;
              }
            }
          }
          else
            Scheduler.logger.trace("could not propagate increase from "
                + title + " to parent, rolling");
          
          // Make sure that we stay in the current bounds
          if(current < min)
          {
            current = min;
          }
          else if(current >= max)
          {
            current = min;
          }
          else if((current - min) % step != 0)
          {
            // Now we count our steps and roll backwards to maintain the invariant
            current = min + (((current) - min) / step) * step;
          }
          
          Scheduler.logger.trace("changing " + title + " from " + prevCurrent + " to " + current);
        }
      }
      else
      {
        if(inc > 0)
        {
          final int prevOffset = gridOffset;
          ++gridOffset;
          Scheduler.logger.trace("next " + title  + " grid offset #" + gridOffset);
          
          // Also handles gridOffset == -1 (initial positionning)
          if(gridOffset < 0)
          {
            gridOffset = 0;
            Scheduler.logger.trace("setting " + title + " offset to lower boundary 0");
          }
          else if(gridOffset >= grid.length)
          {
            // Past the last grid value: restart at the first value and carry one unit into the
            // parent.
            gridOffset = 0;
            // Try to roll parent
            if(parent != null)
            {
              final int increase = 1;
              Scheduler.logger.trace("propagating increase from " + title  + " to parent " + parent.title);
              increaseParent(increase);
            }
            else
              Scheduler.logger.trace("could not propagate increase from " + title + " to parent, rolling");
            
            // Approximate the grid distance from the previous value to the upper bound
            // plus the distance from the lower bound to the new value.
            final int prevInc = inc;
            inc = 0;
            // Estimated distance for a grid wrap is (permanentMax - previous value) + (first value
            // - min); min is 0 in grid mode. Example: permanentMax 60, previous 50, first 10 gives
            // 20. If this comes to 0 or less, the requested inc is kept.
            if(prevOffset >= 0 && prevOffset < grid.length
                  && grid[prevOffset] < permanentMax)
            {
              final int right = permanentMax - grid[prevOffset];
              inc += right;
            }
            if(grid[gridOffset] > min)
            {
              final int left = grid[gridOffset] - min;
              inc += left;
            }
            if(inc <= 0) inc = prevInc;
            
            if(inc != prevInc)
              Scheduler.logger.trace("estimated unit grid increase of " + title + " is " + inc + " rather than " + prevInc);
          }
          else if(prevOffset >= 0)
          {
           // Records the real gap between neighbouring grid values, so increaseRef grows by actual
           // units.
           inc = grid[gridOffset] - grid[prevOffset];
          }
          current = grid[gridOffset];
        }
      }
      
      // Try to decrease the upper ancestor level
      if(inc < 0 && parent != null)
        parent.increase(inc);
      // increaseRef only ever grows. Children compare it before and after a parent increase to
      // learn how many units the parent actually moved.
      if(inc > 0)
      {
        increaseRef += inc;
        Scheduler.logger.trace(title + " increased by " + inc + " units, taking note");
      }
      
      return get();
    }

    /**
     * Increases current value by its step size.
     * @return the new value
     */
    public int increase()
    {
      return increase(step);
    }
    
    /**
     * A 'any' is a range that is always relative to the bounds you gave, and is not dependent
     * on specific ++ processing.<br>
     * @return true if any value is allowed with a step of one
     */
    public boolean isAny()
    {
      // Applying a step after setAny keeps any set. Such a level is a full range but not any, so
      // toString still prints it.
      return any && step == 1;
    }
    public boolean isFullRange()
    {
      return any;
    }
    
    /**
     * Returns a debug version of this Periodicity unit. Does not print the parents.
     */
    public String toString()
    {
      StringBuilder buffer = new StringBuilder();
      buffer.append(title);
      buffer.append(":{");
      if(grid != null)
      {
        boolean first = true;
        for (int i : grid) {
          if(first)
            first = false;
          else
            buffer.append(", ");
          buffer.append(Integer.toString(i));
        }
      }
      else
      {
        buffer.append(getLiteral(min));
        if(max != min + 1)
        {
          buffer.append(" - ");
          buffer.append(getLiteral(max - 1));
          if(random)
          {
            buffer.append('/');
            buffer.append("*");
          }     
          else if(step != 1)
          {
            buffer.append('/');
            buffer.append(getStep(step));
          }
        }
      }
      buffer.append('}');
      return buffer.toString();
    }
  }

  /** Returns the index of the first item of {@code array} starting with {@code lit}
   * (case insensitive, at least three characters), or -1 if none matches.
   * */
  protected static int getAbbreviationInArray(String[] array, int match, String lit)
  {
    int len = lit.length();
    // Abbreviations need at least three characters. Example: "Mon" matches Monday, "Mo" matches
    // nothing.
    if(len >= 3)
    {
      for (int i = 0; i < array.length; i++)
        if(array[i].length() >= len
            && array[i].substring(0, len).equalsIgnoreCase(lit))
          return i;
    }
    return -1;
  }
  /** Wrapper to {@link #getAbbreviationInArray(String[], int, String)}. */
  protected static int getAbbreviationInArray(String[] array, String lit)
  {
    return getAbbreviationInArray(array, 3, lit);
  }
  
  /**
   * Generates days and integrate leap years.<br>
   * The maximum value is recomputed each time the parent month changes.
   */
  protected static class DayPeriod extends Period {
    protected static final int BASE = 1;
    protected static final int[] days = new int[]{ 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
    
    protected boolean isFloatingRange = true;
    
    protected boolean isLeapYear()
    {
      int year = parent.parent.get();
      // Gregorian rule, with parent.parent as the year level: 1900 is not a leap year, 2000 is.
      return ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0);
    }

    protected int getMax()
    {
      int month = parent.get();
      if(month == 2)
      {
        // Max is exclusive, hence the extra +1. February in a leap year gives 28 + 1 + 1 = 30,
        // allowing days 1 to 29.
        return (isLeapYear() ? days[month - 1] + 1 : days[month - 1]) + 1;
      }
      else
      {
        return days[month - 1] + 1;
      }
    }
    
    /**
     * Computes the leading range item for a month using step. Returns 1 when step is 1.
     * @return
     */
    protected int getMin()
    {
      if(step > 1)
      {
        int month = parent.get();
        int year = parent.parent.get();
        final int date = 1;
        // Aligns a day step across month boundaries by counting whole days since the epoch to the
        // 1st. Example: step 2 with an odd count starts the month on the 2nd, because (2 - 1) % 2
        // + 1 = 2.
        Date thisMonth = new Date(year - 1900, month - 1, 1);
        long daysSinceEpoch = thisMonth.getTime() / 86400000;
        int modulus = (int)(daysSinceEpoch % step);
        return ((step - modulus) % step) + 1;
      }
      else
      {
        return 1;
      }
    }
    
    protected void setMax()
    {
      if(isFloatingRange)
      {
        min = getMin();
        // permanentMax follows the month length so that the wrap in increase uses the right number
        // of days.
        permanentMax = max = getMax();
        Scheduler.logger.trace("computing min=" + min + ", permanentMax=max=" + max);
        checkInvariants();
      }
    }
    
    public DayPeriod(Period parentMonth)
    {
      super(parentMonth, 1, 32, "day");
      setMax();
    }
    
    public void setAny()
    {
      isFloatingRange = true;
      super.setAny();
    }
    
    public void setFixedValue(int value)
    {
      isFloatingRange = false;
      super.setFixedValue(value);
    }
    public void setRecurrent(int min, int max, int step)
    {
      isFloatingRange = false;
      super.setRecurrent(min, max, step);
    }

    public int increase(int inc)
    {
      final int prevMonth = parent.get();
      final int value = super.increase(inc);
      final int month = parent.get();
      // The month rolled, so day bounds are recomputed. increase(0) then re-snaps the day into
      // them without advancing.
      if(month != prevMonth)
      {
        setMax();
        Scheduler.logger.trace("rechecking units");
        super.increase(0);
      }
      return value;
    }
    
  }
  

  
  /**
   * Generates week days (0 for Sunday to 6 for Saturday).
   */
  protected static class WeekPeriod extends Period {
    protected static final String[] days = new String[]{ "Sunday", "Monday", "Tuesday", "Wednesday",
      "Thursday", "Friday", "Saturday" };
    
    public WeekPeriod(Period parentMonth)
    {
      super(parentMonth, 7, "week");
    }
    

    @Override
    protected int resolveLiteral(String lit) {
      int index = getAbbreviationInArray(days, lit);
      if(index >= 0)
        return index;
      else
        return Integer.parseInt(lit);
    }

    @Override
    protected String getLiteral(int num) {
      return num >= 0 && num < days.length ? days[num] : "??";
    }
  }
  
  /**
   * Generates months (1 to 12).
   */
  protected static class MonthPeriod extends Period {
    protected static final int BASE = 1;
    protected static final String[] months = new String[]{ "January", "February", "March", "April", "May", "June", "July",
      "August", "September", "October", "November", "December" };
    
    public MonthPeriod(Period yearParent)
    {
      super(yearParent, 1, 13, "month");
    }
    
    @Override
    protected int resolveLiteral(String lit) {
      int index = getAbbreviationInArray(months, lit);
      if(index >= 0)
        return BASE + index;
      else
        return Integer.parseInt(lit);
    }

    @Override
    protected String getLiteral(int num) {
      return num >= BASE && num < BASE + months.length ? months[num - BASE] : "??";
    }
  }  
  
  protected static class DayWeekPeriod extends DayPeriod {
    protected class WeekRoll extends Period {
      public WeekRoll()
      {
        super(31, "week");
      }
      
      public int increase(int inc)
      {
        if(inc > 0)
        {
          Scheduler.logger.trace("spotted increase of week");
          // This is the week level's parent. It records 7 days instead of holding a value, and
          // returns -1 so nothing cascades further.
          daysRoll += 7;
        }
        return -1;
      }
    }
    protected int daysRoll;
    private Date getDate()
    {
      return new Date(parent.parent.get() - 1900, parent.get() - 1, get());
    }
    
    protected class WeekPeriodOfDayWeekPeriod extends WeekPeriod
    {
      public WeekPeriodOfDayWeekPeriod() {
        super(new WeekRoll());
      }
      public int increase(int inc)
      {
        final int prevRoll = daysRoll;
        final int prevValue = get();
        final int value = super.increase(inc);
        // Days to move are 7 per rolled week plus the change in weekday. Example: rolling from
        // Friday (5) to Monday (1) gives 7 - 4 = 3.
        int addedDays = (daysRoll - prevRoll);
        final int diffDays = (value - prevValue);
        addedDays += diffDays;
        if(addedDays != 0)
        {
          Scheduler.logger.trace("adding " + addedDays + " days to compensate");
          increaseDay(addedDays);
          // Synchronize to current day
          final int current = get();
          if(current < 0 || current > 6) throw new RuntimeException("unexpected internal code error");
          int n = 0;
          final int maxLoops = 100;
          // Then advances one day at a time until the calendar weekday matches the week level. The
          // loop is capped at 100 steps.
          while(n < maxLoops)
          {
            Date date = getDate();
            int day = date.getDay();
            if(day != current)
            {
              Scheduler.logger.trace("must synchronize " + title + " to " + current);
              increaseDay(1);
              Scheduler.logger.trace("synchronized " + title + " to " + current);
            }
            else
              break;
            ++n;
          }
          if(n == maxLoops) throw new RuntimeException("unexpected internal code seek error");
        }
        
        return current;
      }
    }
    /**
     * WeekRoll is an inner class and needs this instance, so the week level's parent chain is
     * separate from the year-to-millisecond chain.
     */
    protected final WeekPeriodOfDayWeekPeriod week = new WeekPeriodOfDayWeekPeriod();

    
    public DayWeekPeriod(Period parentMonth)
    {
      super(parentMonth);
    }
    
    public WeekPeriod getWeek()
    {
      return week;
    }
    
    public int increaseDay(int inc)
    {
      return super.increase(inc);
    }
    
    public int increase(int inc)
    {
      // When weekdays are restricted, days advance through the week level, which converts its
      // moves into day increases.
      if(week.isAny())
        return super.increase(inc);
      else
        return week.increase(inc);
    }
    
    protected void checkInvariants() throws RuntimeException
    {
      super.checkInvariants();
      // Checked for null because the Period and DayPeriod constructors call checkInvariants before
      // this class's field initializers have created week.
      if(week != null)
      {
        // Day and week restrictions are mutually exclusive; at least one of them must be any.
        if(!isAny() && !week.isAny())
          throw new RuntimeException("day settings with week settings");
      }
    }
  }

  /** List of Period identifiers. In order of increasing granularity (see {@link #periods}). */
  public enum PeriodId {
    /**
     * The ordinals index the periods array, so this order must stay Y, M, W, D, h, m, s, ms.
     */
    YEAR,
    MONTH,
    WEEK,
    DAY,
    HOUR,
    MINUTE,
    SECOND,
    MILLISECOND
  }
  
  /** Years */
  protected final Period Y = new Period(Integer.MAX_VALUE, "year");
  /** Months; List indexes are 0 - 11, hence the {@link MonthPeriod#BASE} guard. */
  protected final Period M = new MonthPeriod(Y);
  /** Mutually exclusive days and weeks range */
  protected final DayWeekPeriod D = new DayWeekPeriod(M);
  /** Yes it is a period, but no it has no child. */
  protected final Period W = D.getWeek();
  /** Hours: do not mess with daylight saving times */
  protected final Period h = new Period(D, 24, "hour"); // no daylight savings
  /** Minutes */
  protected final Period m = new Period(h, 60, "minute");
  /** Seconds */
  protected final Period s = new Period(m, 60, "second");
  /** Milliseconds */
  protected final Period ms = new Period(s, 1000, "millisecond");

  /** An array representing the entire Y -> ms hierarchy. Indices permit to map to a {@link PeriodId}, values
   * are ordered in increasing order. */
  protected final Period periods[] = new Period[] { Y, M, W, D, h, m, s, ms };
  
  /** Last trigger date, set by {@link #setLastTrigger(Date)}. */
  protected Date last;
  /** Next trigger given last. Allocated in {@link #nextTrigger()} */
  protected Date next;
  /** Last time we computed next trigger given a certaine current interval.
   * Allocated in {@link #nextTrigger()} */
  protected long nextReference;
  
  /**
   * Creates a periodicity with all periods set to any.
   */
  public Periodicity()
  {
    reset();
  }
  
  /** Sets all periods to any. */
  public void reset()
  {
    for(Period period : periods) period.setAny();
  }
  
  /**
   * Returns the value of the level identifier by {@code type}.
   * @param type
   * @return
   * @see #setAny(PeriodId)
   * @see #setFixed(PeriodId, int)
   * @see #setRecurrent(PeriodId, int)
   */
  public int get(PeriodId type)
  {
    return periods[type.ordinal()].get();
  }
  public PeriodId getPeriodIdFromTitle(String title)
  {
    for (int i = 0; i < periods.length; ++i) {
      Period period = periods[i];
      if(period.title.equalsIgnoreCase(title))
        return PeriodId.values()[i];
    }
    throw new IllegalArgumentException("unknown type " + title);
  }
  
  /**
   * Sets a level to default (i.e. any).
   * @param type
   */
  public void setAny(PeriodId type)
  {
    periods[type.ordinal()].setAny();
  }

  /**
   * Sets a level to use a fixed date.
   * @param type
   * @param value
   */
  public void setFixed(PeriodId type, int value)
  {
    periods[type.ordinal()].setFixedValue(value);
  }
  
  /**
   * Sets a period to use recurrent date or time.
   * @param type
   * @param value step
   */
  public void setRecurrent(PeriodId type, int value)
  {
    // Only the step changes; the level keeps its current min and max.
    periods[type.ordinal()].setStep(value);
  }
  
  /**
   * Sets a period to use a list of fixed dates or time.
   * @param type
   * @param grid array of values
   */
  public void setGrid(PeriodId type, int grid[])
  {
    periods[type.ordinal()].setGrid(grid);
  }
  
  /**
   * Sets a period to use the current date for that level.
   * @param type
   */
  public void setFixedToCurrent(PeriodId type)
  {
    ensureLastTrigger();
    // A fresh instance is used only to split last into field values without touching this object's
    // state.
    final Periodicity reference = new Periodicity();
    reference.setCurrentDate(last);
    setFixed(type, reference.get(type));
  }

  /**
   * Sets a period to use the minimum value.
   * @param type
   */
  public void setFixedToMin(PeriodId type)
  {
    // For example, the day level's permanentMin is 1, the month's is 1, and the others' are 0.
    setFixed(type, periods[type.ordinal()].permanentMin);
  }

  /**
   * Sets a period to use the crontab expression.
   * @param type
   * @param expr
   */  
  public void setCrontabExpression(PeriodId type, String expr) throws IllegalArgumentException
  {
    periods[type.ordinal()].setCrontabExpression(expr);
  }
  /*----------------
   * Higher levels */
  
  /**
   * Returns the current Date for the object internal state. Highly unefficient.
   * @return the current date, including milliseconds
   */
  private Date getCurrentDate()
  {
    // java.util.Date counts years from 1900 and months from 0 in the local time zone. Milliseconds
    // are added separately because the constructor has no such field.
    Date date = new Date(Y.get() - 1900, M.get() - 1, D.get(), h.get(), m.get(), s.get());
    if(ms.get() != 0)
      return new Date(date.getTime() + ms.get());
    else
      return date;
  }
  
  /**
   * Reverse conversion from Date (with full support for milliseconds).
   * @param current the current date
   */
  private void setCurrentDate(Date current)
  {
    last = current;
    // Each level's current value is set from the date; grid levels also locate their offset.
    Y.setCurrentValue(last.getYear() + 1900);
    M.setCurrentValue(last.getMonth() + 1);
    W.setCurrentValue(last.getDay());
    D.setCurrentValue(last.getDate());
    h.setCurrentValue(last.getHours());
    m.setCurrentValue(last.getMinutes());
    s.setCurrentValue(last.getSeconds());
    ms.setCurrentValue((int)(last.getTime() % 1000));
    // A negative increase moves no value. It snaps each non-grid level, from milliseconds up to
    // the root, onto its min and step. Any level found past its range rolls and carries into its
    // parent, so the whole chain is brought into range.
    ms.increase(-1);
  }
  
  /**
   * Moves the internal date forward until it reaches {@code current}; if that fails within
   * a few tries, restarts from {@code current}.
   * @param current the reference date
   * @return the next trigger, or null if none lies in the future
   */
  private Date nextTriggerInternal(Date current)
  {
    final int maxTries = 4;
    Scheduler.logger.trace("will increase time starting from " + current);
    if(last != null)
    {
      long lcurrent = current.getTime();
      for(int n = 0; n < maxTries; ++n)
      {
        Date date = getCurrentDate();
        if(Scheduler.logger.isTraceEnabled())
          Scheduler.logger.trace("date is currently " + date);
        // Up to 4 attempts are made, each advancing the millisecond level by one unit. That unit
        // may cascade into a jump of any size up the chain.
        if(date.getTime() >= lcurrent)
        {
          return date;
        }
        else
        {
          if(Scheduler.logger.isTraceEnabled())
            Scheduler.logger.trace(date + " is still in the past compared to " + current
                + " (distance " + Long.toString(date.getTime() - lcurrent) + ")");
          int unit = 1;
          ms.increase(unit);
          if(Scheduler.logger.isTraceEnabled())
            Scheduler.logger.trace("increased to " + getCurrentDate());
        }
      }
    }
    
    Scheduler.logger.trace("could not increase to current time,"
        + " looking for a date near " + current);
    // Otherwise restart from current itself, and give null if the normalized date still lies
    // before it.
    setCurrentDate(current);
    Date next = getCurrentDate();
    Scheduler.logger.trace("found " + next + " supposedly near " + current);
    if(next.getTime() < current.getTime())
    {
      Scheduler.logger.debug("could not get a valid date in the future");
      return null;
    }
    return next;
  }
  
  /**
   * Returns the next trigger date relative to {@code current}, recomputing it when not cached
   * or when {@code current} is earlier than the cached reference.
   * @param current the reference date
   * @return the next trigger, or null if none can be reached
   */
  public Date nextTrigger(Date current)
  {
    long lcurrent = current.getTime();
    // Recomputed only when nothing is cached or time is asked for earlier than the cached
    // reference. Later times reuse the cached date.
    if(next == null || lcurrent < nextReference)
    {
      next = nextTriggerInternal(current);
      nextReference = lcurrent;
    }
    return next;
  }
  
  /**
   * Returns the next trigger date relative to now, or null if none can be reached.
   * @see #nextTrigger(Date)
   */
  public Date nextTrigger()
  {
    Date current = new Date();
    return nextTrigger(current);
  }
  
  /**
   * Clears the cached next trigger date.
   */
  protected void clearTrigger()
  {
    next = null;
  }
  
  /**
   * Inhibits previous triggers, warning the current object that the last trigger date was
   * {@code date}. This will take affect in computing caching of {@link #nextTrigger()}.
   * @param date
   */
  public void setLastTrigger(Date date)
  {
    clearTrigger();
    last = date;    
  }
  
  /**
   * Sets last trigger to the current date.
   */
  public void setLastTrigger()
  {
    setLastTrigger(new Date());
  }
  
  /**
   * Sets the last trigger if it is not set. Need to be called if fixed to current values are set.
   */
  public void ensureLastTrigger()
  {
    if(last == null)
      setLastTrigger();
  }
  
  /**
   * Returns true is there exists a nextTrigger & it is in the past, that is the time yielded by
   * nextTrigger() is smaller than a given date.
   * @param current
   * @return true is trigger reached
   */
  public boolean needTrigger(Date current)
  {
    Date next = nextTrigger();
    if(next != null && next.getTime() <= current.getTime())
    {
      // Firing records current as the last trigger and clears the cache, so the next call
      // recomputes.
      setLastTrigger(current);
      return true;
    }
    else
      return false;
  }
  
  /**
   * Returns true is there exists a nextTrigger & it is in the past.
   * @return true is trigger reached
   * @see #needTrigger(Date)
   */
  public boolean needTrigger()
  {
    final Date current = new Date();
    return needTrigger(current);
  }
  
  /**
   * Returns a representation of the periods that are not set to any.
   * Does not modify {@link #last} & al.
   * @return a string such as {@code {year:{2010}}}
   */
  public String toString()
  {
    StringBuilder buffer = new StringBuilder();
    buffer.append("{");
    boolean first = true;
    for (Period period : periods) {
      // Filter fully and partially (recurrent) defined periods
      if(!period.isAny())
      {
        if(first)
          first = false;
        else
          buffer.append(", ");
        buffer.append(period.toString());
      }
    }
    buffer.append("}");
    return buffer.toString();
  }
}
