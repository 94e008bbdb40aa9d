/*
 * Shows edits to a texture live in the game and puts the original back on close. If the texture's
 * path maps to sprites in loaded atlases, each matching sprite's pixels and mip levels are rebuilt
 * and written into the atlas GPU texture. Otherwise a DynamicTexture is registered under the
 * texture id. The atlas path needs refresh to upload after update, while the dynamic path uploads
 * inside update itself. After close, both update and refresh do nothing.
 */
package com.solvara.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

final class Texture3DLiveTexture implements AutoCloseable {
	private final Minecraft minecraft;
	private final Identifier textureId;
	/**
	 * When this list is empty the instance uses the DynamicTexture path; the constructor fixes the
	 * list once.
	 */
	private final List<AtlasTarget> atlasTargets;
	/**
	 * A snapshot of the resource as it was before editing. close writes it back into the atlases.
	 */
	private final BufferedImage originalImage;
	private DynamicTexture dynamicTexture;
	private boolean closed;

	Texture3DLiveTexture(Minecraft minecraft, Identifier textureId, BufferedImage initialImage) {
		this.minecraft = minecraft;
		this.textureId = textureId;
		// Must be assigned before update runs, because update chooses its path from this list.
		this.atlasTargets = findAtlasTargets(minecraft, textureId);
		this.originalImage = loadOriginalImage(minecraft, textureId, initialImage);
		update(initialImage);
	}

	/**
	 * On the atlas path this only rebuilds the CPU-side images, and nothing reaches the GPU until
	 * refresh. A null image is ignored.
	 */
	void update(BufferedImage image) {
		if (closed || image == null) {
			return;
		}
		if (!atlasTargets.isEmpty()) {
			for (AtlasTarget atlasTarget : atlasTargets) {
				atlasTarget.replaceImages(image);
			}
			return;
		}

		updateDynamic(image);
	}

	void refresh() {
		if (closed) {
			return;
		}
		for (AtlasTarget atlasTarget : atlasTargets) {
			atlasTarget.upload();
		}
	}

	/**
	 * Without atlases the whole image is editable. With atlases the image is cropped to the first
	 * sprite's aspect ratio, so a 16x64 strip shown by a 16x16 sprite yields 16x16.
	 */
	FrameSize editableFrameSize(BufferedImage image) {
		if (atlasTargets.isEmpty()) {
			return new FrameSize(image.getWidth(), image.getHeight());
		}
		SpriteContents contents = atlasTargets.getFirst().sprite.contents();
		return frameSizeForAspect(image.getWidth(), image.getHeight(), contents.width(), contents.height());
	}

	private void updateDynamic(BufferedImage image) {
		NativeImage nativeImage = toNativeImage(image, image.getWidth(), image.getHeight());
		// A new DynamicTexture is built only on the first call or when the size changes; otherwise
		// the existing one is refilled and uploaded.
		if (dynamicTexture == null
				|| dynamicTexture.getPixels().getWidth() != nativeImage.getWidth()
				|| dynamicTexture.getPixels().getHeight() != nativeImage.getHeight()) {
			dynamicTexture = new DynamicTexture(
					() -> "Combined Resource Loader 3D editor: " + textureId,
					nativeImage);
			minecraft.getTextureManager().register(textureId, dynamicTexture);
		} else {
			dynamicTexture.setPixels(nativeImage);
			dynamicTexture.upload();
		}
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		// Each atlas gets the original pixels back, uploads them, and then frees the native
		// images.
		if (!atlasTargets.isEmpty()) {
			for (AtlasTarget atlasTarget : atlasTargets) {
				atlasTarget.replaceImages(originalImage);
				atlasTarget.upload();
				atlasTarget.closeImages();
			}
		} else if (dynamicTexture != null) {
			// Re-registers a texture loaded from the resource under the same id, replacing the
			// dynamic one.
			minecraft.getTextureManager().registerAndLoad(textureId, new SimpleTexture(textureId));
			dynamicTexture = null;
		}
		// Set last, so a second call returns early and nothing is restored twice.
		closed = true;
	}

	private static List<AtlasTarget> findAtlasTargets(Minecraft minecraft, Identifier textureId) {
		Identifier spriteId = textureToSpriteId(textureId);
		if (spriteId == null) {
			return List.of();
		}

		List<AtlasTarget> targets = new ArrayList<>();
		minecraft.getAtlasManager().forEach((atlasId, atlas) -> {
			try {
				TextureAtlasSprite sprite = atlas.getSprite(spriteId);
				// Compares against the missing sprite and checks the name, so that only a real
				// sprite for this id counts. An exception from one atlas is swallowed so the scan
				// continues through the rest.
				if (sprite != atlas.missingSprite() && sprite.contents().name().equals(spriteId)) {
					targets.add(new AtlasTarget(atlas, sprite));
				}
			} catch (RuntimeException ignored) {
			}
		});
		return List.copyOf(targets);
	}

	/**
	 * Strips the textures/ prefix and the .png suffix, so textures/block/example.png becomes
	 * block/example. Any other path returns null and yields no atlas targets.
	 */
	private static Identifier textureToSpriteId(Identifier textureId) {
		String path = textureId.getPath();
		if (!path.startsWith("textures/") || !path.endsWith(".png")) {
			return null;
		}
		return Identifier.fromNamespaceAndPath(
				textureId.getNamespace(),
				path.substring("textures/".length(), path.length() - ".png".length()));
	}

	/**
	 * Falls back to the initial image when the resource is absent, when ImageIO cannot decode it
	 * and returns null, or when reading throws.
	 */
	private static BufferedImage loadOriginalImage(Minecraft minecraft, Identifier textureId, BufferedImage fallback) {
		Optional<Resource> resource = minecraft.getResourceManager().getResource(textureId);
		if (resource.isPresent()) {
			try (InputStream input = resource.get().open()) {
				BufferedImage image = ImageIO.read(input);
				if (image != null) {
					return TexturePaintModel.copy(image);
				}
			} catch (IOException exception) {
				CombinedResourceLoaderClient.LOGGER.warn(
						"Could not snapshot {} before opening the 3D editor", textureId, exception);
			}
		}
		return TexturePaintModel.copy(fallback);
	}

	/**
	 * First crops the source to the target aspect ratio, then scales it by nearest neighbor.
	 * Target sizes are clamped to at least 1.
	 */
	static NativeImage toNativeImage(BufferedImage source, int targetWidth, int targetHeight) {
		BufferedImage frameSource = firstFrameForAspect(source, targetWidth, targetHeight);
		NativeImage nativeImage = new NativeImage(Math.max(1, targetWidth), Math.max(1, targetHeight), false);
		for (int y = 0; y < nativeImage.getHeight(); y++) {
			// Integer mapping with a clamp. For example, a 16-wide frame into a 32-wide target
			// maps x = 5 to 5 * 16 / 32 = 2.
			int sourceY = Math.min(
					frameSource.getHeight() - 1,
					y * frameSource.getHeight() / nativeImage.getHeight());
			for (int x = 0; x < nativeImage.getWidth(); x++) {
				int sourceX = Math.min(
						frameSource.getWidth() - 1,
						x * frameSource.getWidth() / nativeImage.getWidth());
				nativeImage.setPixel(x, y, frameSource.getRGB(sourceX, sourceY));
			}
		}
		return nativeImage;
	}

	private static BufferedImage firstFrameForAspect(BufferedImage source, int targetWidth, int targetHeight) {
		FrameSize frame = frameSizeForAspect(source.getWidth(), source.getHeight(), targetWidth, targetHeight);
		// The crop starts at the top-left corner, so for a vertical strip it keeps the first
		// frame.
		return source.getSubimage(0, 0, frame.width(), frame.height());
	}

	static FrameSize frameSizeForAspect(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight) {
		int frameWidth = sourceWidth;
		int frameHeight = sourceHeight;
		// Cross-multiplies in long to compare aspect ratios without dividing and without int
		// overflow. A 32x16 source for a 16x16 target gives 512 > 256 on the width side, so the
		// width becomes round(16 * 16 / 16) = 16. An equal aspect leaves the source size
		// unchanged.
		if ((long) sourceHeight * targetWidth > (long) sourceWidth * targetHeight) {
			frameHeight = Math.max(1, Math.min(
					sourceHeight,
					Math.round(sourceWidth * (float) targetHeight / targetWidth)));
		} else if ((long) sourceWidth * targetHeight > (long) sourceHeight * targetWidth) {
			frameWidth = Math.max(1, Math.min(
					sourceWidth,
					Math.round(sourceHeight * (float) targetWidth / targetHeight)));
		}
		return new FrameSize(frameWidth, frameHeight);
	}

	record FrameSize(int width, int height) {
	}

	/**
	 * One sprite inside one atlas, together with the mip chain built for it. The arrays are native
	 * memory that closeImages frees.
	 */
	private static final class AtlasTarget {
		private final TextureAtlas atlas;
		private final TextureAtlasSprite sprite;
		private NativeImage[] mipImages = new NativeImage[0];

		private AtlasTarget(TextureAtlas atlas, TextureAtlasSprite sprite) {
			this.atlas = atlas;
			this.sprite = sprite;
		}

		private void replaceImages(BufferedImage image) {
			// Frees the previous chain before building a new one.
			closeImages();
			GpuTexture atlasTexture = atlas.getTexture();
			SpriteContents contents = sprite.contents();
			// Caps the chain by both the sprite size and the atlas's mip count. For example, a
			// 16x16 sprite asks for 1 + 4 = 5 levels; if the atlas has 4 levels, the chain is 16,
			// 8, 4 and 2 pixels wide.
			int requestedLevels = 1 + floorLog2(Math.min(contents.width(), contents.height()));
			int mipLevels = Math.min(atlasTexture.getMipLevels(), requestedLevels);
			// Level 0 is the sprite-sized image, and each later level halves the one before it.
			mipImages = new NativeImage[Math.max(1, mipLevels)];
			mipImages[0] = toNativeImage(image, contents.width(), contents.height());
			for (int level = 1; level < mipImages.length; level++) {
				mipImages[level] = downsampleHalf(mipImages[level - 1]);
			}
		}

		/**
		 * A 2x2 box filter. Clamping the second row and column lets odd sizes and 1-pixel edges
		 * reuse the last pixel.
		 */
		private static NativeImage downsampleHalf(NativeImage source) {
			int width = Math.max(1, source.getWidth() >> 1);
			int height = Math.max(1, source.getHeight() >> 1);
			NativeImage result = new NativeImage(width, height, false);
			for (int y = 0; y < height; y++) {
				int y0 = Math.min(source.getHeight() - 1, y * 2);
				int y1 = Math.min(source.getHeight() - 1, y0 + 1);
				for (int x = 0; x < width; x++) {
					int x0 = Math.min(source.getWidth() - 1, x * 2);
					int x1 = Math.min(source.getWidth() - 1, x0 + 1);
					result.setPixel(x, y, averagePixels(
							source.getPixel(x0, y0),
							source.getPixel(x1, y0),
							source.getPixel(x0, y1),
							source.getPixel(x1, y1)));
				}
			}
			return result;
		}

		private static int averagePixels(int first, int second, int third, int fourth) {
			return (averageChannel(first, second, third, fourth, 24) << 24
					| averageChannel(first, second, third, fourth, 16) << 16
					| averageChannel(first, second, third, fourth, 8) << 8
					| averageChannel(first, second, third, fourth, 0));
		}

		/**
		 * Uses an unsigned shift so the top channel is not sign-extended. Adding 2 rounds to
		 * nearest: 1, 1, 1, 2 averages to 1, and 1, 2, 2, 2 averages to 2.
		 */
		private static int averageChannel(int first, int second, int third, int fourth, int shift) {
			return ((first >>> shift & 0xff)
					+ (second >>> shift & 0xff)
					+ (third >>> shift & 0xff)
					+ (fourth >>> shift & 0xff)
					+ 2) / 4;
		}

		/**
		 * Writes every level at the sprite's origin scaled to that level's size. For example, U0 =
		 * 0.25 on a level 512 pixels wide gives x = 128.
		 */
		private void upload() {
			GpuTexture atlasTexture = atlas.getTexture();
			for (int level = 0; level < mipImages.length; level++) {
				NativeImage image = mipImages[level];
				int x = Math.round(sprite.getU0() * atlasTexture.getWidth(level));
				int y = Math.round(sprite.getV0() * atlasTexture.getHeight(level));
				RenderSystem.getDevice().createCommandEncoder()
						.writeToTexture(atlasTexture, image, level, 0, x, y);
			}
		}

		private void closeImages() {
			for (NativeImage image : mipImages) {
				if (image != null && !image.isClosed()) {
					image.close();
				}
			}
			mipImages = new NativeImage[0];
		}

		/**
		 * Derives floor(log2) from the leading zeros, so 16 gives 31 - 27 = 4. Values of 1 or less
		 * give 0.
		 */
		private static int floorLog2(int value) {
			return value <= 1 ? 0 : 31 - Integer.numberOfLeadingZeros(value);
		}
	}
}
