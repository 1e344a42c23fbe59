/*
 * Tests AutocueNoiseMixer by feeding it a fixed queue of Data and reading its output in the same
 * order. Sample blocks must come back with each value blended with noise proportional to itself,
 * and with rate, collect time and first sample number kept. The start signal and any block mixed
 * with a factor of zero must come back as the very same object.
 */
package edu.cmu.sphinx.frontend.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.cmu.sphinx.frontend.BaseDataProcessor;
import edu.cmu.sphinx.frontend.Data;
import edu.cmu.sphinx.frontend.DataStartSignal;
import edu.cmu.sphinx.frontend.DoubleData;
import edu.cmu.sphinx.frontend.FloatData;
import edu.cmu.sphinx.frontend.endpoint.SpeechClassifiedData;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.jupiter.api.Test;

public class AutocueNoiseMixerTest {

	/**
	 * No value is zero, because assertMixed divides by f times the sample and a zero would give
	 * NaN and fail. Each test passes a clone, so these stay the reference values whatever the
	 * mixer does to the array it gets.
	 */
	static final double[] SAMPLES = {100, -200, 300, -400, 500, 600, 700, 800};

	static AutocueNoiseMixer mixer(float factor, Data... input) {
		// The predecessor hands out the given items in order, then null once the queue is empty,
		// since ArrayDeque.poll returns null on an empty deque.
		Deque<Data> queue = new ArrayDeque<Data>(Arrays.asList(input));
		AutocueNoiseMixer mixer = new AutocueNoiseMixer(factor);
		mixer.setPredecessor(new BaseDataProcessor() {
			public Data getData() {
				return queue.poll();
			}
		});
		return mixer;
	}

	/** Each sample x becomes f*x*r + (1-f)*x for some r in [-1, 1). */
	static void assertMixed(double[] in, double[] out, float f) {
		for (int i = 0; i < in.length; i++) {
			// Solves out = f*x*r + (1-f)*x for r, e.g. f = 0.5, x = 100, out = 75 gives r = (75 -
			// 50) / 50 = 0.5.
			double r = (out[i] - (1 - f) * in[i]) / (f * in[i]);
			// The small margin past -1 and 1 absorbs rounding, notably for FloatData values held
			// as float.
			assertTrue(r >= -1.0001 && r < 1.0001, "sample " + i + ": r = " + r);
		}
	}

	@Test
	public void samplesAreBlendedWithProportionalNoiseAndTheirTimingKept() {
		DataStartSignal start = new DataStartSignal(16000);
		DoubleData dd = new DoubleData(SAMPLES.clone(), 16000, 1234L, 5678L);
		float[] floats = {100, -200, 300, -400};
		FloatData fd = new FloatData(floats.clone(), 8000, 99L, 77L);
		SpeechClassifiedData sd = new SpeechClassifiedData(new DoubleData(SAMPLES.clone(), 16000, 1L, 2L), false);
		AutocueNoiseMixer mixer = mixer(0.5f, start, dd, fd, sd);

		// Signals are not mixed and come back by identity.
		assertSame(start, mixer.getData());

		DoubleData d = (DoubleData) mixer.getData();
		assertMixed(SAMPLES, d.getValues(), 0.5f);
		assertEquals(16000, d.getSampleRate());
		assertEquals(1234L, d.getCollectTime());
		assertEquals(5678L, d.getFirstSampleNumber());

		FloatData f = (FloatData) mixer.getData();
		double[] fin = {100, -200, 300, -400}, fout = new double[4];
		// Widens the float output to double so the same check applies.
		for (int i = 0; i < 4; i++) fout[i] = f.getValues()[i];
		assertMixed(fin, fout, 0.5f);
		assertEquals(8000, f.getSampleRate());
		assertEquals(99L, f.getCollectTime());
		assertEquals(77L, f.getFirstSampleNumber());

		SpeechClassifiedData s = (SpeechClassifiedData) mixer.getData();
		assertEquals(false, s.isSpeech());
		assertMixed(SAMPLES, s.getValues(), 0.5f);
		// The wrapped DoubleData keeps its own first sample number, 2, not the wrapper's.
		assertEquals(2L, s.getDoubleData().getFirstSampleNumber());
	}

	@Test
	public void aFactorOfZeroPassesTheDataUnchanged() {
		DoubleData dd = new DoubleData(SAMPLES.clone(), 16000, 1L, 2L);
		AutocueNoiseMixer mixer = mixer(0f, dd);

		// With factor zero the input object itself is returned and its values are untouched.
		assertSame(dd, mixer.getData());
		assertArrayEquals(SAMPLES, dd.getValues());
	}
}
