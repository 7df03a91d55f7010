// Stand-in for the absent com.vmware.vdcs.task type SimpleTaskActivity: only the members this project calls.
package com.vmware.vdcs.task;

import java.net.URI;
import java.util.List;

import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An activity that stands for a user-visible task of a type on a target object. The executor
 * calls {@link #initTarget()} and {@link #initTargetName()} before {@link #phaseBegin()}.
 */
public abstract class SimpleTaskActivity<T> extends SimpleActivity<T> {
   private static final Logger logger = LoggerFactory.getLogger(SimpleTaskActivity.class);

   private String taskType;
   private ManagedObjectReference target;
   private String targetName;

   public SimpleTaskActivity() {
   }

   public SimpleTaskActivity(URI handle, URI entityId, String taskType, Object parent) {
      super(handle, entityId);
      this.taskType = taskType;
   }

   public SimpleTaskActivity(String handle, String entityId, String taskType, Object parent) {
      super(handle, entityId);
      this.taskType = taskType;
   }

   public String getTaskType() {
      return taskType;
   }

   /** Sets the task's target object; does nothing by default. */
   public void initTarget() {
   }

   /** Sets the task's target name; does nothing by default. */
   public void initTargetName() {
   }

   public void setTarget(ManagedObjectReference target) {
      this.target = target;
   }

   public ManagedObjectReference getTarget() {
      return target;
   }

   public void setTargetName(String targetName) {
      this.targetName = targetName;
   }

   public String getTargetName() {
      return targetName;
   }

   /** Names the child activities whose weighted completion makes up this task's progress. */
   protected void trackWeightedProgress(List<ActivityCost> costs) {
      logger.debug("Task {} ({}) tracks the progress of {}", getHandle(), taskType, costs);
   }

   /** Keys of the task hook state. */
   public enum TaskParameters {
      TASK_MOREF
   }

   /** A child activity and its weight (default 1) in the task's progress. */
   public static class ActivityCost {
      private final SimpleActivity<?> activity;
      private final long cost;

      public ActivityCost(SimpleActivity<?> activity) {
         this(activity, 1);
      }

      public ActivityCost(SimpleActivity<?> activity, long cost) {
         this.activity = activity;
         this.cost = cost;
      }

      @Override
      public String toString() {
         return activity.getHandle() + ":" + cost;
      }
   }
}
