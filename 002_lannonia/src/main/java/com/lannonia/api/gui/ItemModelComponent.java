package com.lannonia.api.gui;

import com.google.common.collect.ImmutableMultimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.block.Block;

import org.jspecify.annotations.Nullable;

/**
 * Renders a Minecraft item model or block item inside the GUI tree.
 *
 * <p>Configurable options: model lookup mode, display context, seed, rotation,
 * positional offset, and zoom.</p>
 */
public final class ItemModelComponent extends GuiComponent<ItemModelComponent> {
	/**
	 * Content size before padding. With 2 padding on each side, preferred width and height are
	 * both 20.
	 */
	private static final float INTRINSIC_SIZE = 16.0f;

	/**
	 * Starts empty, so itemModel and customModelData throw until an item, block, stack or player
	 * head is set.
	 */
	private ItemStack itemStack = ItemStack.EMPTY;
	private ItemModelResourceMode resourceMode = ItemModelResourceMode.ACTIVE_PACKS;
	private ItemDisplayContext displayContext = ItemDisplayContext.GUI;
	private int seed;
	private float rotationX;
	private float rotationY;
	private float rotationZ;
	private float offsetX;
	private float offsetY;
	private float zoom = 1.0f;

	/** Renders the default stack for an item. */
	public ItemModelComponent item(Item item) {
		return item(new ItemStack(Objects.requireNonNull(item, "item")));
	}

	/** Renders a copy of an item stack, including components such as custom model data and player-head profiles. */
	public ItemModelComponent item(ItemStack itemStack) {
		// Stores a copy, so later changes to the caller's stack do not reach the rendered model.
		this.itemStack = Objects.requireNonNull(itemStack, "itemStack").copy();
		return this;
	}

	/** Renders the inventory item for a block. Throws when the block has no item model. */
	public ItemModelComponent block(Block block) {
		Item item = Objects.requireNonNull(block, "block").asItem();
		// asItem gives AIR for blocks with no item form; this rejects them instead of rendering
		// nothing.
		if (item == Items.AIR) {
			throw new IllegalArgumentException("Block has no inventory item model: " + block);
		}
		return item(item);
	}

	/**
	 * Overrides the item-model identifier on the current stack.
	 *
	 * @param modelId item model identifier
	 */
	public ItemModelComponent itemModel(Identifier modelId) {
		requireConfiguredStack();
		// Changes only the stored copy. A later item, block or playerHead call replaces the stack
		// and drops this override.
		itemStack.set(DataComponents.ITEM_MODEL, Objects.requireNonNull(modelId, "modelId"));
		return this;
	}

	/** Attaches a copy of the custom-model-data component to the rendered stack. */
	public ItemModelComponent customModelData(CustomModelData customModelData) {
		requireConfiguredStack();
		CustomModelData value = Objects.requireNonNull(customModelData, "customModelData");
		// The lists are copied so that later changes to the caller's lists do not reach the stack.
		// List.copyOf throws on null elements.
		itemStack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(
				List.copyOf(value.floats()),
				List.copyOf(value.flags()),
				List.copyOf(value.strings()),
				List.copyOf(value.colors())
		));
		return this;
	}

	/** Renders a player head resolved lazily by Minecraft from a UUID. */
	public ItemModelComponent playerHead(UUID uuid) {
		return playerHead(ResolvableProfile.createUnresolved(Objects.requireNonNull(uuid, "uuid")));
	}

	/** Renders a player-head item resolved lazily from a player name. */
	public ItemModelComponent playerHead(String playerName) {
		// The trimmed name is used. A name that is blank after trimming is rejected.
		String name = Objects.requireNonNull(playerName, "playerName").trim();
		if (name.isEmpty()) {
			throw new IllegalArgumentException("Player name must not be blank");
		}
		return playerHead(ResolvableProfile.createUnresolved(name));
	}

	/**
	 * Renders a player head from a resolved GameProfile.
	 *
	 * <p>Use this for profiles that already provide UUID, name, and properties.</p>
	 */
	public ItemModelComponent playerHead(GameProfile profile) {
		GameProfile value = Objects.requireNonNull(profile, "profile");
		// Copies the properties into a new profile, so later changes to the caller's profile leave
		// the head unchanged.
		PropertyMap properties = new PropertyMap(ImmutableMultimap.copyOf(value.properties()));
		return playerHead(ResolvableProfile.createResolved(new GameProfile(
				value.id(),
				value.name(),
				properties
		)));
	}

	/** Advanced escape hatch for callers that already have a {@link ResolvableProfile}. */
	public ItemModelComponent playerHead(ResolvableProfile profile) {
		// A fresh head stack replaces any earlier item, along with its model and custom-model-data
		// overrides.
		ItemStack head = new ItemStack(Items.PLAYER_HEAD);
		head.set(DataComponents.PROFILE, Objects.requireNonNull(profile, "profile"));
		return item(head);
	}

	/**
	 * Renders a player head with only a textures property.
	 *
	 * @param texturesProperty base64 textures payload
	 */
	public ItemModelComponent playerHeadTexture(String texturesProperty) {
		return playerHeadTexture(texturesProperty, null);
	}

	/** Renders a player head with a textures property, signed when a signature is given. */
	public ItemModelComponent playerHeadTexture(String texturesProperty, @Nullable String signature) {
		String value = Objects.requireNonNull(texturesProperty, "texturesProperty").trim();
		if (value.isEmpty()) {
			throw new IllegalArgumentException("Textures property must not be blank");
		}
		// A blank signature gives an unsigned property.
		Property property = signature == null || signature.isBlank()
				? new Property("textures", value)
				: new Property("textures", value, signature);
		PropertyMap properties = new PropertyMap(ImmutableMultimap.of("textures", property));
		// Derive a stable profile UUID from the texture payload and signature.
		String identity = value + "\0" + (signature == null ? "" : signature);
		UUID uuid = UUID.nameUUIDFromBytes(identity.getBytes(StandardCharsets.UTF_8));
		return playerHead(new GameProfile(uuid, "", properties));
	}

	/** Controls whether item and texture lookups may use active resource packs or vanilla resources only. */
	public ItemModelComponent resourceMode(ItemModelResourceMode resourceMode) {
		this.resourceMode = Objects.requireNonNull(resourceMode, "resourceMode");
		return this;
	}

	/** Sets the display context used when rendering the model. */
	public ItemModelComponent displayContext(ItemDisplayContext displayContext) {
		this.displayContext = Objects.requireNonNull(displayContext, "displayContext");
		return this;
	}

	/** Sets the model seed. */
	public ItemModelComponent seed(int seed) {
		this.seed = seed;
		return this;
	}

	/** Sets all three X, Y and Z rotations. */
	public ItemModelComponent rotation(float x, float y, float z) {
		this.rotationX = x;
		this.rotationY = y;
		this.rotationZ = z;
		return this;
	}

	public ItemModelComponent rotationX(float rotationX) {
		this.rotationX = rotationX;
		return this;
	}

	public ItemModelComponent rotationY(float rotationY) {
		this.rotationY = rotationY;
		return this;
	}

	public ItemModelComponent rotationZ(float rotationZ) {
		this.rotationZ = rotationZ;
		return this;
	}

	/** Sets the offset of the item inside its content box. */
	public ItemModelComponent offset(float x, float y) {
		this.offsetX = x;
		this.offsetY = y;
		return this;
	}

	public ItemModelComponent offsetX(float offsetX) {
		this.offsetX = offsetX;
		return this;
	}

	public ItemModelComponent offsetY(float offsetY) {
		this.offsetY = offsetY;
		return this;
	}

	/** Sets the zoom factor, clamped to be non-negative, without changing layout size. */
	public ItemModelComponent zoom(float zoom) {
		// A value of -2 becomes 0. Preferred size does not read zoom.
		this.zoom = Math.max(0.0f, zoom);
		return this;
	}

	@Override
	protected float preferredWidth(GuiRenderContext context) {
		return INTRINSIC_SIZE + animatedProperties().paddingLeft + animatedProperties().paddingRight;
	}

	@Override
	protected float preferredHeight(GuiRenderContext context) {
		return INTRINSIC_SIZE + animatedProperties().paddingTop + animatedProperties().paddingBottom;
	}

	@Override
	protected void renderSelf(GuiRenderContext context) {
		// The box is drawn first, so the model appears on top of background and border.
		context.renderBox(borderBounds(), contentBounds(), resolvedStyle());
		context.renderItemModel(this, contentBounds());
	}

	/**
	 * Returns the live stack, not a copy. Use stackSnapshot when the result may be changed.
	 */
	ItemStack renderStack() {
		return itemStack;
	}

	ItemStack stackSnapshot() {
		return itemStack.copy();
	}

	ItemModelResourceMode resourceModeValue() {
		return resourceMode;
	}

	ItemDisplayContext displayContextValue() {
		return displayContext;
	}

	int seedValue() {
		return seed;
	}

	float rotationXValue() {
		return rotationX;
	}

	float rotationYValue() {
		return rotationY;
	}

	float rotationZValue() {
		return rotationZ;
	}

	float offsetXValue() {
		return offsetX;
	}

	float offsetYValue() {
		return offsetY;
	}

	float zoomValue() {
		return zoom;
	}

	ModelCacheIdentity modelCacheIdentity() {
		// Uses a render scale of 1.
		return modelCacheIdentity(1.0F);
	}

	ModelCacheIdentity modelCacheIdentity(float renderScale) {
		// Only the resource mode, display context, rotations and scale form the key. The stack,
		// seed, offset and zoom are not part of it.
		return new ModelCacheIdentity(resourceMode, displayContext, rotationX, rotationY, rotationZ, renderScale);
	}

	private void requireConfiguredStack() {
		// Modifying an empty stack would affect nothing visible, so an item must be configured
		// first.
		if (itemStack.isEmpty()) {
			throw new IllegalStateException("Configure an item, block, stack, or player head first");
		}
	}

	record ModelCacheIdentity(
			ItemModelResourceMode resourceMode,
			ItemDisplayContext displayContext,
			float rotationX,
			float rotationY,
			float rotationZ,
			float renderScale
	) {
	}
}
