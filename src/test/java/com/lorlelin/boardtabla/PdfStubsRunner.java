/*
 * Makes the Robolectric sandbox load the com.sun.pdfview stubs itself, by copying every setting of
 * the default class-loader configuration and changing only which classes are acquired.
 */
package com.lorlelin.boardtabla;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric never loads com.sun.* classes in its sandbox, but the PDF stand-in in stubs/ lives
 * in com.sun.pdfview and works with the sandbox's Android classes; this runner lets the sandbox
 * load that package, as the single class loader of a phone would.
 */
public class PdfStubsRunner extends RobolectricTestRunner {

	public PdfStubsRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// The builder starts from the default configuration for this test method, so the nine
		// settings passed below keep Robolectric's choices unchanged.
		InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
		return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages,
				b.instrumentedClasses, b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument,
				b.packagesToNotInstrument, b.classesToNotInstrumentRegex) {
			@Override
			public boolean shouldAcquire(String name) {
				// Names under com.sun.pdfview. are acquired by the sandbox and all others go to
				// the default rule; otherwise the stubs would come from the outer loader and could
				// not see the sandbox's Bitmap or RectF.
				return name.startsWith("com.sun.pdfview.") || super.shouldAcquire(name);
			}
		};
	}
}
