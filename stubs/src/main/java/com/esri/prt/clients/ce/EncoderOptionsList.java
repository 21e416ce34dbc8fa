// Stand-in for the host application, not product code.
package com.esri.prt.clients.ce;

import java.util.ArrayList;
import java.util.EnumSet;

/** The option sets of a generate job, with what the job generates. */
public class EncoderOptionsList extends ArrayList<EncoderOptions> {
	private static final long serialVersionUID = 1L;

	final EnumSet<IDerivable.Generate> generate;

	public EncoderOptionsList(IDerivable.Generate generate) {
		this(EnumSet.of(generate), new Object[0]);
	}

	public EncoderOptionsList(EnumSet<IDerivable.Generate> generate, Object[] options) {
		this.generate = EnumSet.copyOf(generate);
		for (Object option : options)
			add((EncoderOptions) option);
	}

	public EncoderOptions getLast() {
		return get(size() - 1);
	}
}
