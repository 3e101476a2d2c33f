/*
 * Holds the shared state of the validation UI as a singleton: the diagnostics list that the view
 * shows, a slot for an adapter factory and a validation-enabled flag. On the Eclipse side, the
 * Implementation constructor stores itself in the static field plugin. Both
 * getPluginResourceLocator and getPlugin return that field, so they give null until the platform
 * has created Implementation. getImageDescriptor casts the result of EMFPlugin.getImage to a URL
 * and wraps it for JFace.
 */
package com.ixrorex.emf.validation.adapter.plugin;

import com.ixrorex.emf.validation.adapter.view.diagnostics.DiagnosticsContentProvider;

import java.net.URL;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.EMFPlugin;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.util.ResourceLocator;
import org.eclipse.jface.resource.ImageDescriptor;

public final class ValidationAdapterPlugin extends EMFPlugin {
	private static Logger logger = Logger.getLogger(ValidationAdapterPlugin.class);


	// Plugin
	///////////
	
	public ValidationAdapterPlugin() {
		// No delegate locators are passed, so string and image lookups have nowhere to fall back
		// to.
		super(new ResourceLocator[] {
		});
	}

	public ResourceLocator getPluginResourceLocator() {
		return plugin;
	}
	
	/**
	 * The plugin implementation.
	 */
	private static Implementation plugin;
	
	/**
	 * The actual implementation of the Eclipse <b>Plugin</b>.
	 */
	public static class Implementation extends EclipsePlugin {		
		/**
		 * Creates an instance.
		 */
		public Implementation() {
			super();

			// Publishes the platform-created instance to the static field that the getters read.
			plugin = this;
		}
	}

	// Diagnostic model
	///////////
	public static final ValidationAdapterPlugin INSTANCE = new ValidationAdapterPlugin();	
	private boolean validationEnabled = true;
	/**
	 * A single provider lives in INSTANCE, so every view that asks for the model shares the same
	 * list and listeners.
	 */
	private DiagnosticsContentProvider problemDiagnosticsModel = new DiagnosticsContentProvider();
	private AdapterFactory adapterFactory;
 	
	/**
	 * Returns the plugin.
	 */
	public static Implementation getPlugin() {
		return plugin;
	}
	
	  /**
	   * Returns the image
	   */
	  public ImageDescriptor getImageDescriptor(String srcrelpath) {
	  	URL imageURL = (URL) getImage(srcrelpath);
	  	return ImageDescriptor.createFromURL(imageURL);
	  }
	  
	  public DiagnosticsContentProvider getProblemDiagnosticsModel() {
	  	return problemDiagnosticsModel;
	  }
	  
	  public void resetProblemDiagnosticsModel() {
	  	// Goes through clear so that listeners receive a CLEARED event rather than a silently
	  	// emptied list.
	  	problemDiagnosticsModel.clear();
	  }
	  
	  public AdapterFactory getAdapterFactory() {
		  return (adapterFactory);		  
	  }
	  
	  public void setAdapterFactory(AdapterFactory newAdapterFactory) {
		  adapterFactory = newAdapterFactory;		  
	  }
	  
	  /**
	   * Starts true, and nothing in this class changes it.
	   */
	  public boolean isValidationEnabled() {
		  return validationEnabled;		  
	  }

}
