/*
 * Singleton that collects validation requests and runs them in one delayed, low-priority
 * background Eclipse Job. Each request joins a synchronized duplicate-free list, and a job is
 * created only if none is pending. The job takes a snapshot of the pending descriptors and removes
 * them from the list. It counts the work for the progress monitor, then runs each descriptor's
 * validate on the UI thread while holding that descriptor's lock. Afterwards the UI thread clears
 * the job field and schedules a new job if requests arrived in the meantime.
 */
package com.ixrorex.emf.validation.adapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.UniqueEList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.ui.EMFEditUIPlugin;
import org.eclipse.swt.widgets.Display;

public class BatchValidator {

	static private Logger logger = Logger.getLogger(BatchValidator.class);
	/**
	 * Shared instance, so every caller feeds the same pending list and job.
	 */
	public static final BatchValidator INSTANCE = new BatchValidator();
	
	/**
	 * Non-null while a job is scheduled or running. It is written from both the job thread (on
	 * cancel) and the UI thread, hence volatile.
	 */
	protected volatile Job	validationJob;
	/**
	 * UniqueEList ignores an element already present, so a descriptor scheduled twice before the
	 * job runs is validated once.
	 */
	protected List<ValidationDescriptor> scheduledValidations = Collections.synchronizedList(new UniqueEList());
	
	public synchronized void scheduleValidation(final ValidationDescriptor validationDescriptor) {
		scheduledValidations.add(validationDescriptor);
		scheduleValidation();
	}
	
	/**
	 * Matches by identity (==), so only descriptors holding that exact instance are dropped. The
	 * matches are collected first so the list is not changed while it is being iterated.
	 */
	public synchronized void findAndRemoveScheduledValidation(EObject removedEObject) {
		List<ValidationDescriptor> descriptorsToRemove = new ArrayList();
		for(ValidationDescriptor validationDescriptor : scheduledValidations) {
			if(validationDescriptor.getEObject() == removedEObject) {
				descriptorsToRemove.add(validationDescriptor);
			}
		}
		removeScheduledValidations(descriptorsToRemove);
	}
	
	private synchronized void removeScheduledValidations(List<ValidationDescriptor> validationDescriptors) {
		scheduledValidations.removeAll(validationDescriptors);
	}
	
	private synchronized void scheduleValidation() {
		// Only one job is pending at a time; requests arriving meanwhile just join the list. The lock
		// also covers the UI thread's call after a job, so two threads can't both create a job.
		if(validationJob == null) {
			validationJob = new Job("Validation Job") {
				protected IStatus run(final IProgressMonitor monitor) {
					// toArray takes the snapshot under the synchronized list's lock. Only those
					// descriptors are then removed, so requests added after the snapshot stay
					// pending for the follow-up run.
					List<ValidationDescriptor> validationDescriptors = new ArrayList(Arrays.asList(scheduledValidations.toArray(new ValidationDescriptor[0])));
					removeScheduledValidations(validationDescriptors);
					// Count the objects to validate so the progress monitor knows the total work
					int count = 0;
					// A descriptor that validates children adds the root plus every contained
					// object: a root with three descendants adds 4. Otherwise it adds 1.
					for(ValidationDescriptor descriptor : validationDescriptors) {
						synchronized(descriptor) {
							if(descriptor.shouldValidateChildren()) {
								EObject rootEObject = descriptor.getEObject();
								count++; // the root itself, which validateTree includes
								for(Iterator I = rootEObject.eAllContents(); I.hasNext(); ) {
									count++;
									EObject eObject = (EObject)I.next();
									EList crossRefs = eObject.eCrossReferences();
									for(Iterator J = crossRefs.iterator(); J.hasNext(); ) {
										EObject crossRef = (EObject)J.next();
										
									}
								}
							} else {
								count++;
							}
						}
					}
					try {
						monitor.beginTask("", count);
						for(int i = 0; i < validationDescriptors.size(); i++) {
							final ValidationDescriptor validationDescriptor = validationDescriptors.get(i);
							monitor.setTaskName(EMFEditUIPlugin.INSTANCE.getString("_UI_Validating_message", new Object [] { validationDescriptor.toString() }));
							synchronized(validationDescriptor) {
								// syncExec blocks this job thread until validate finishes on the
								// display thread. The count that validate returns is reported as
								// work done.
								Display.getDefault().syncExec(new Runnable() {
									public void run() {
										int count = validationDescriptor.validate();
										monitor.worked(count);
									}
								});
							}
	
							// Cancellation is checked only between descriptors, after the current
							// one has finished. Clearing the field lets the next request create a
							// new job, but descriptors left in this snapshot are not put back in
							// the list.
							if (monitor.isCanceled()) {
								validationJob = null;
								return Status.CANCEL_STATUS;
							}
							
							monitor.worked(1);
						}
					}
					finally {
						monitor.done();
					}
					// Runs after the job on the UI thread. Requests that arrived after the
					// snapshot get their own job here instead of waiting for a new request.
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							validationJob = null;
							if(!scheduledValidations.isEmpty()) {
								logger.debug("More validation work came in during validation job, scheduling");
								scheduleValidation();
							}
						}
					});
					return Status.OK_STATUS;
				}
			};
			// DECORATE is the lowest job priority. The 500 ms delay lets requests arriving shortly
			// after the first one join the same run.
			validationJob.setPriority(Job.DECORATE);
			validationJob.schedule(500);
		}
	}
}
