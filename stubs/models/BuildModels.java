/*
 * STAND-IN MODEL BUILDER. The maker's "Jason" acoustic models (16 kHz and 8 kHz) and its word
 * dictionary jar cannot be had, so this program makes stand-ins for them at build time:
 * models/jason16k.jar, models/jason8k.jar and models/dict.jar, from the US English model served
 * in de.sciss:sphinx4-data. That model was trained for another front end, so it is moved into
 * the project's feature space by a linear map of the cepstra, fitted on Debian's
 * pocketsphinx-testdata speech (method: shared/design/stand-in-models.md). It also links ffmpeg
 * beside the classes, where the program looks for it.
 *
 * Run: java -cp <classpath> stubs/models/BuildModels.java <classes folder>
 */

import edu.cmu.sphinx.frontend.Data;
import edu.cmu.sphinx.frontend.DataBlocker;
import edu.cmu.sphinx.frontend.DataProcessor;
import edu.cmu.sphinx.frontend.DoubleData;
import edu.cmu.sphinx.frontend.FrontEnd;
import edu.cmu.sphinx.frontend.feature.BatchCMN;
import edu.cmu.sphinx.frontend.filter.Preemphasizer;
import edu.cmu.sphinx.frontend.frequencywarp.MelFrequencyFilterBank;
import edu.cmu.sphinx.frontend.frequencywarp.MelFrequencyFilterBank2;
import edu.cmu.sphinx.frontend.transform.DiscreteCosineTransform;
import edu.cmu.sphinx.frontend.transform.DiscreteCosineTransform2;
import edu.cmu.sphinx.frontend.transform.DiscreteFourierTransform;
import edu.cmu.sphinx.frontend.transform.Lifter;
import edu.cmu.sphinx.frontend.util.StreamDataSource;
import edu.cmu.sphinx.frontend.window.RaisedCosineWindower;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.QRDecomposition;
import org.apache.commons.math3.linear.RealMatrix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

public class BuildModels {

	static final String MODEL = "edu/cmu/sphinx/models/en-us/";
	static final String[] MODEL_FILES = {"mdef", "means", "variances", "mixture_weights",
			"transition_matrices", "feat.params", "noisedict"};
	static final Path TESTDATA = Paths.get("/usr/share/pocketsphinx/test/data");

	public static void main(String[] args) throws Exception {
		java.util.logging.Logger.getLogger("").setLevel(java.util.logging.Level.WARNING);
		Path classes = Paths.get(args[0]);
		Path models = classes.resolve("models");
		Path ffmpeg = findFfmpeg();
		if (ffmpeg == null) fail("ffmpeg not found on the PATH: apt-get install ffmpeg");
		if (!Files.isDirectory(TESTDATA.resolve("librivox")))
			fail("pocketsphinx-testdata not found at " + TESTDATA + ": apt-get install pocketsphinx-testdata");
		Path link = classes.resolve("ffmpeg");
		Files.deleteIfExists(link);
		Files.createSymbolicLink(link, ffmpeg);
		Files.createDirectories(models);
		if (Files.exists(models.resolve("jason8k.jar"))) {
			System.out.println("Stand-in models already built in " + models);
			return;
		}

		List<Path> speech = new ArrayList<>();
		for (String dir : new String[] {"librivox", "cards"})
			try (var files = Files.list(TESTDATA.resolve(dir))) {
				files.filter(p -> p.toString().endsWith(".wav")).sorted().forEach(speech::add);
			}
		for (String raw : new String[] {"goforward.raw", "numbers.raw", "something.raw"})
			speech.add(TESTDATA.resolve(raw));

		List<double[]> model = new ArrayList<>(), project16 = new ArrayList<>(), project8 = new ArrayList<>();
		for (Path p : speech) {
			byte[] pcm16 = decode(ffmpeg, p, 16000);
			byte[] pcm8 = decode(ffmpeg, p, 8000);
			List<double[]> m = cepstra(pcm16, 16000, true);
			List<double[]> p16 = cepstra(pcm16, 16000, false);
			List<double[]> p8 = cepstra(pcm8, 8000, false);
			int n = Math.min(m.size(), Math.min(p16.size(), p8.size()));
			model.addAll(m.subList(0, n));
			project16.addAll(p16.subList(0, n));
			project8.addAll(p8.subList(0, n));
		}
		System.out.println("Fitting on " + model.size() + " frames of " + speech.size() + " files");
		writeModelJar(models.resolve("jason16k.jar"), "jason16k/", fit(project16, model, "16 kHz"));
		writeModelJar(models.resolve("jason8k.jar"), "jason8k/", fit(project8, model, "8 kHz"));
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(models.resolve("dict.jar")))) {
			add(jar, "dict/cmudict.0.7a", resource(MODEL + "cmudict-en-us.dict"));
			add(jar, "dict/fillerdict", resource(MODEL + "en-us/noisedict"));
		}
		System.out.println("Stand-in models written to " + models);
	}

	static void fail(String message) {
		System.err.println("BuildModels: " + message);
		System.exit(1);
	}

	static Path findFfmpeg() {
		for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
			Path p = Paths.get(dir, "ffmpeg");
			if (Files.isExecutable(p)) return p;
		}
		return null;
	}

	/** Mono 16-bit little-endian samples at the given rate. */
	static byte[] decode(Path ffmpeg, Path input, int rate) throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<>(List.of(ffmpeg.toString(), "-v", "error"));
		if (input.toString().endsWith(".raw"))
			cmd.addAll(List.of("-f", "s16le", "-ar", "16000", "-ac", "1"));
		cmd.addAll(List.of("-i", input.toString(), "-ac", "1", "-ar", "" + rate, "-f", "s16le", "-"));
		Process process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		byte[] pcm = process.getInputStream().readAllBytes();
		if (process.waitFor() != 0) fail("ffmpeg could not read " + input);
		return pcm;
	}

	/** 13 cepstra a frame after batch CMN, by the model's front end or by the project's. */
	static List<double[]> cepstra(byte[] pcm, int rate, boolean modelFrontEnd) {
		StreamDataSource source = new StreamDataSource(rate, 3200, 16, false, true);
		source.setInputStream(new ByteArrayInputStream(pcm));
		List<DataProcessor> chain = new ArrayList<>(List.of(source, new DataBlocker(10),
				new Preemphasizer(0.97), new RaisedCosineWindower(0.46, 25.625f, 10),
				new DiscreteFourierTransform(-1, false)));
		if (modelFrontEnd) {
			chain.addAll(List.of(new MelFrequencyFilterBank2(130, 6800, 25),
					new DiscreteCosineTransform2(25, 13), new Lifter(22)));
		}
		else if (rate == 8000) {
			chain.addAll(List.of(new MelFrequencyFilterBank(130, 3500, 20), new DiscreteCosineTransform(20, 13)));
		}
		else {
			chain.addAll(List.of(new MelFrequencyFilterBank(130, 6800, 40), new DiscreteCosineTransform(40, 13)));
		}
		chain.add(new BatchCMN());
		FrontEnd frontEnd = new FrontEnd(chain);
		List<double[]> frames = new ArrayList<>();
		Data data;
		while ((data = frontEnd.getData()) != null) {
			if (data instanceof DoubleData) frames.add(((DoubleData) data).getValues());
			else if (data.getClass().getSimpleName().equals("DataEndSignal")) break;
		}
		return frames;
	}

	/** Least squares m = B p; returns B's inverse, which takes the model's space to the project's. */
	static RealMatrix fit(List<double[]> project, List<double[]> model, String name) {
		RealMatrix p = new Array2DRowRealMatrix(project.toArray(new double[0][]), false);
		RealMatrix m = new Array2DRowRealMatrix(model.toArray(new double[0][]), false);
		RealMatrix bt = new QRDecomposition(p).getSolver().solve(m);
		RealMatrix residual = m.subtract(p.multiply(bt));
		StringBuilder r2 = new StringBuilder();
		for (int j = 0; j < 13; j++) {
			double[] col = m.getColumn(j);
			double mean = Arrays.stream(col).average().orElse(0), total = 0;
			for (double v : col) total += (v - mean) * (v - mean);
			double err = Arrays.stream(residual.getColumn(j)).map(v -> v * v).sum();
			r2.append(String.format(" %.2f", 1 - err / total));
		}
		System.out.println(name + " fit, R2 per cepstrum:" + r2);
		return MatrixUtils.inverse(bt.transpose());
	}

	static byte[] resource(String name) throws IOException {
		try (InputStream in = BuildModels.class.getClassLoader().getResourceAsStream(name)) {
			if (in == null) fail("model resource not on the classpath: " + name);
			return in.readAllBytes();
		}
	}

	static void add(JarOutputStream jar, String name, byte[] data) throws IOException {
		jar.putNextEntry(new ZipEntry(name));
		jar.write(data);
		jar.closeEntry();
	}

	static void writeModelJar(Path jarFile, String folder, RealMatrix a) throws IOException {
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(jarFile))) {
			for (String f : MODEL_FILES) {
				byte[] data = resource(MODEL + "en-us/" + f);
				if (f.equals("means")) data = moveDensities(data, a, false);
				if (f.equals("variances")) data = moveDensities(data, a, true);
				add(jar, folder + f, data);
			}
		}
	}

	/**
	 * Rewrites a Sphinx3 binary density file with each 13-value vector moved by a: means become
	 * a*mean, variances the diagonal of a*diag(var)*a'. The header loses its checksum line and
	 * the trailing checksum is left out, so the loader does not check it.
	 */
	static byte[] moveDensities(byte[] file, RealMatrix a, boolean variances) {
		String text = new String(file, 0, 1024, StandardCharsets.ISO_8859_1);
		int headerEnd = text.indexOf("endhdr\n") + "endhdr\n".length();
		StringBuilder header = new StringBuilder();
		for (String line : text.substring(0, headerEnd).split("\n"))
			if (!line.trim().startsWith("chksum0")) header.append(line.trim()).append('\n');
		ByteBuffer in = ByteBuffer.wrap(file, headerEnd, file.length - headerEnd).order(ByteOrder.LITTLE_ENDIAN);
		if (in.getInt() != 0x11223344) in.order(ByteOrder.BIG_ENDIAN);
		int codebooks = in.getInt(), feats = in.getInt(), densities = in.getInt();
		int[] lengths = new int[feats];
		for (int f = 0; f < feats; f++) lengths[f] = in.getInt();
		int count = in.getInt();
		ByteBuffer out = ByteBuffer.allocate(4 * (6 + feats + count)).order(in.order());
		out.putInt(0x11223344).putInt(codebooks).putInt(feats).putInt(densities);
		for (int len : lengths) out.putInt(len);
		out.putInt(count);
		for (int c = 0; c < codebooks; c++)
			for (int f = 0; f < feats; f++)
				for (int d = 0; d < densities; d++) {
					double[] v = new double[lengths[f]];
					for (int i = 0; i < v.length; i++) v[i] = in.getFloat();
					for (int i = 0; i < v.length; i++) {
						double sum = 0;
						for (int k = 0; k < v.length; k++)
							sum += variances ? a.getEntry(i, k) * a.getEntry(i, k) * v[k] : a.getEntry(i, k) * v[k];
						out.putFloat((float) sum);
					}
				}
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		result.writeBytes(header.toString().getBytes(StandardCharsets.ISO_8859_1));
		result.writeBytes(out.array());
		return result.toByteArray();
	}
}
