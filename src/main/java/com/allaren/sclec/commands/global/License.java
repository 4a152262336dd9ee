/*
 * Declares the "license" global option, which prints a fixed block of evaluation-license terms and
 * a warranty disclaimer through the shared Output. It reads no state apart from that component,
 * and the output is the same on every run.
 */
package com.allaren.sclec.commands.global;

import com.allaren.sclec.RuntimeContext;
import com.allaren.sclec.configuration.CommandBean;
import com.allaren.util.Output;

public class License extends CommandBean{
	public License() {
		setOption(true);
		setName("license");
		setDescription("Print license.");
	}

	@Override
	public void execute() {
		// Output is looked up from the container on each run instead of being kept in a field, so
		// it must be registered before this option executes.
		Output out = RuntimeContext.CONTAINER.getComponent(Output.class);

		// Body lines are indented four spaces and bullet items eight, with continuation lines
		// lined up under the bullet text; keep this layout when editing the wording.
		out.println("    Copyright (c) 2005, 2010 Acmesoft");
		out.println("    All rights reserved.");
		// Empty println calls separate the paragraphs.
		out.println();
		out.println("    This software is for evaluation purposes only.");
		out.println();
		out.println("        * You must not redistribute any portion of this software.");
		out.println("        * You must not reverse engineer, decompile, or disassemble");
		out.println("          this software, nor attempt in any other manner to obtain");
		out.println("          the source code.");
		out.println("        * Evaluation period is limited to 60 days after which you");
		out.println("          must purchase full version or remove the software from");
		out.println("          your computer.");
		out.println();
		// The disclaimer is wrapped by hand across separate println calls, so any change in
		// wording means rewrapping the neighbouring lines manually.
		out.println("    THIS SOFTWARE IS PROVIDED BY THE COPYRIGHT HOLDERS AND CONTRIBUTORS");
		out.println("    \"AS IS\" AND ANY EXPRESS OR IMPLIED WARRANTIES, INCLUDING, BUT NOT LIMITED");
		out.println("    TO, THE IMPLIED WARRANTIES OF MERCHANTABILITY AND FITNESS FOR A PARTICULAR");
		out.println("    PURPOSE ARE DISCLAIMED. IN NO EVENT SHALL THE COPYRIGHT HOLDER OR");
		out.println("    CONTRIBUTORS BE LIABLE FOR ANY DIRECT, INDIRECT, INCIDENTAL, SPECIAL,");
		out.println("    EXEMPLARY, OR CONSEQUENTIAL DAMAGES (INCLUDING, BUT NOT LIMITED TO,");
		out.println("    PROCUREMENT OF SUBSTITUTE GOODS OR SERVICES; LOSS OF USE, DATA, OR");
		out.println("    PROFITS; OR BUSINESS INTERRUPTION) HOWEVER CAUSED AND ON ANY THEORY");
		out.println("    OF LIABILITY, WHETHER IN CONTRACT, STRICT LIABILITY, OR TORT (INCLUDING");
		out.println("    NEGLIGENCE OR OTHERWISE) ARISING IN ANY WAY OUT OF THE USE OF THIS");
		out.println("    SOFTWARE, EVEN IF ADVISED OF THE POSSIBILITY OF SUCH DAMAGE.");
	}
	
}
